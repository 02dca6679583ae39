package util

import app.dispatch.DispatchRunnable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import tasks.TaskHolder

enum class AsyncTaskType { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

/** Runs delayed tasks on [executor], each through a case-7 [DispatchRunnable]. */
class AsyncQueue(@JvmField val executor: ScheduledExecutorService) {
    private val delayed = HashMap<AsyncTaskType, MutableList<TaskHolder>>()

    /** Returns the handle whose cancelTimer() stops [task]. */
    @Synchronized
    fun schedule(type: AsyncTaskType, delayMs: Long, task: Runnable): TaskHolder {
        val handle = TaskHolder(this, null, task)
        delayed.getOrPut(type) { ArrayList() }.add(handle)
        handle.slot = executor.schedule(DispatchRunnable(handle, 7), delayMs, TimeUnit.MILLISECONDS)
        return handle
    }

    /** Forgets the tasks that have fired or been cancelled. */
    @Synchronized
    fun drain() = delayed.values.forEach { tasks -> tasks.removeAll { it.slot == null } }
}
