package remote

import sources.EventSource
import util.AsyncQueue

enum class StreamState { Initial, Open, Healthy }

/** A stream that counts as healthy once it has stayed open for [HEALTH_CHECK_DELAY]. */
class HealthMonitorStream(@JvmField val queue: AsyncQueue, @JvmField val eventSource: EventSource) {
    @JvmField var state = StreamState.Initial
    @JvmField var healthCheckTask: Any? = null

    companion object {
        const val HEALTH_CHECK_DELAY = 10_000L
    }
}

class HealthCheckTask(private val stream: HealthMonitorStream, caseId: Int) : Runnable {
    override fun run() {
        stream.healthCheckTask = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

/** A backend call whose [timer] fails it when no answer comes in time. */
class BackendTimeoutTask(@JvmField var state: Int) {
    @JvmField var timer: Any? = null
    @JvmField var failure: String? = null

    fun fail(message: String) {
        failure = message
    }

    fun transition(state: Int) {
        this.state = state
    }
}

class TokenProvider(@JvmField val credentials: Any?)
