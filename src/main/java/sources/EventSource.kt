package sources

import java.util.concurrent.Callable

/** Calls each subscriber once, when started, or at once if it already has. */
class EventSource {
    private val subscribers = ArrayList<Callable<*>>()
    private var started = false

    @Synchronized
    fun subscribe(subscriber: Callable<*>) {
        if (started) subscriber.call() else subscribers.add(subscriber)
    }

    @Synchronized
    fun start() {
        started = true
        subscribers.forEach { it.call() }
        subscribers.clear()
    }
}
