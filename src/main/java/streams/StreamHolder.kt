/*
 * Wraps a health-monitored stream so it travels as one payload.
 */
package streams

import remote.HealthMonitorStream

class StreamHolder(@JvmField val stream: HealthMonitorStream)
