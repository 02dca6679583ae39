package model

import android.content.SharedPreferences
import java.util.ArrayDeque

/** The documents that one batch of a user's mutations touches. */
class MutationBatch(@JvmField val batchId: Int, private val keys: Set<Any?>) {
    fun keys() = keys
}

/** Stores [queue] under [key], each value followed by [separator]. */
class SharedPreferencesWriter(
    @JvmField val prefs: SharedPreferences,
    @JvmField val key: String,
    @JvmField val separator: String,
) {
    @JvmField val queue = ArrayDeque<String>()
}
