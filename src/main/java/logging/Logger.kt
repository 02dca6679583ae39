package logging

import android.util.Log

object Logger {
    /** Formats [args] into [format] and logs it at DEBUG for level 1, else at WARN. */
    @JvmStatic
    fun log(level: Int, tag: String, format: String, args: Array<Any?>) {
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }
}
