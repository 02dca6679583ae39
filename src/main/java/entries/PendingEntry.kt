/*
 * Wraps a runnable so it can sit in a pending queue.
 */
package entries

class PendingEntry(@JvmField val runnable: Runnable)
