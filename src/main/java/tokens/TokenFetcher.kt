/*
 * Carries the credentials that a secondary index is looked up by.
 */
package tokens

class TokenFetcher(@JvmField val credentials: Any?)
