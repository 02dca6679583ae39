package executors

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Tasks that case 22 runs on [executor], one per post. */
class ExecutorQueue(@JvmField val executor: Executor) {
    @JvmField val queue = ConcurrentLinkedQueue<Runnable>()
    @JvmField val running = AtomicBoolean()
}
