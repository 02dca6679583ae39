/*
 * Holds a runnable with the executor it runs on, and a listener with the event to hand it.
 */
package callbacks

import java.util.concurrent.Executor
import java.util.function.Consumer

/** A runnable that case 16 runs once on [executor]. */
class PendingRunnable(@JvmField var runnable: Runnable?, @JvmField val executor: Executor)

class ChannelEventDispatcher(@JvmField val listener: Consumer<Any?>, @JvmField val event: Any?) {
    companion object {
        /**
         * Calls the listener with the stored event, which may be null, on the caller's thread.
         */
        @JvmStatic
        fun dispatch(d: ChannelEventDispatcher) = d.listener.accept(d.event)
    }
}
