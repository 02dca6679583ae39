package events

import sources.EventSource

/** Runs [listener] once [source] has started. */
class EventDispatcher(@JvmField val source: EventSource, @JvmField val listener: Runnable)
