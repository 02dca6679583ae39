// Stand-in for a Firebase Storage task, which can't be had here: it runs its work, then marks itself finished.
package com.google.firebase.storage

class u_2(private val work: Runnable) {
    @JvmField var finished = false

    fun k() = work.run()

    fun a() {
        finished = true
    }
}
