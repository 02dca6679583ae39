/*
 * Lets a service request end its channel future early, either failing it with a timeout or
 * cancelling it.
 */
package service

import callbacks.PendingRunnable
import channel.ChannelState
import java.util.concurrent.TimeoutException

/** A request to a service, answered through [channelState]. */
class ServiceConnector(@JvmField val channelState: ChannelState) {
    /**
     * Has no effect once the channel already has a result.
     */
    fun expire() = channelState.completeExceptionally(TimeoutException("Service request timed out"))

    fun disconnect() = channelState.cancel(false)
}

class ServiceCallback(@JvmField val request: ServiceConnector?) {
    @JvmField var timeout: Any? = null
}

class ServiceHolder(@JvmField val binder: PendingRunnable)
