// Stand-in for Firebase Messaging, which can't be had here: it counts the token syncs asked of it.
package com.google.firebase.messaging

class FirebaseMessaging {
    @JvmField var syncs = 0

    /** Asks for a token sync. */
    fun k() {
        syncs++
    }
}
