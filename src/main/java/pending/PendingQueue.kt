package pending

/** Entries that case 21 runs from the head while nothing is [running]. */
class PendingQueue {
    @JvmField val entries = ArrayList<Any?>()
    @JvmField var running: Any? = null
}
