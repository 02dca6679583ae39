package channel

import java.util.concurrent.CompletableFuture

/** The outcome of a service request's channel. */
class ChannelState : CompletableFuture<Any?>()
