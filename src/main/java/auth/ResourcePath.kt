package auth

/** Names one user's part of the local store. */
data class ResourcePath(@JvmField val uid: String)
