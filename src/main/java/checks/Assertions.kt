package checks

object Assertions {
    /** Throws IllegalStateException([message]) when [condition] is false. */
    @JvmStatic
    fun check(message: String, condition: Boolean) = kotlin.check(condition) { message }
}
