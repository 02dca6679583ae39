// Stand-in for AndroidX's ProcessLifecycleOwner, whose counters and flags lifecycle-process keeps private.
package androidx.lifecycle

/** The app's lifecycle: activities started and resumed, and whether pause and stop were sent. */
class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry
}
