package tasks

import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ScheduledFuture

/** A delayed task: its queue, its ScheduledFuture while pending, and its Runnable. */
class TaskHolder(@JvmField var holder: Any?, @JvmField var slot: Any?, @JvmField var result: Any?) {
    fun cancelTimer() {
        (slot as ScheduledFuture<*>?)?.cancel(false)
        slot = null
    }
}

/** Holds a result that completes once; [config] is what it belongs to. */
class ResultHolder(@JvmField val config: Any?) {
    private val source = TaskCompletionSource<Any?>()

    fun complete(result: Any?) = source.trySetResult(result)

    fun isFinished() = source.task.isComplete
}
