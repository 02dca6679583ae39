// Stand-in for AndroidX Lifecycle's renamed classes, which can't be had here: the registry records the events sent.
package androidx.lifecycle

enum class m_2 { ON_PAUSE, ON_STOP }

/** A process lifecycle owner: [a] activities started, [b] resumed, [c] pause sent, [d] stop sent. */
class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = LifecycleRegistry()
}

class LifecycleRegistry {
    @JvmField val events = ArrayList<m_2>()

    fun e(event: m_2) {
        events.add(event)
    }
}
