/*
 * Holds either a computed value or an exception. compute runs a block and wraps its result as
 * Success or any thrown Exception as Failure, and get then returns the value or rethrows the
 * stored error.
 */
package jetbrains.jetpass.core.lang

sealed class Try<out V, out E : Exception> {
    abstract fun get(): V

    data class Success<out V>(val value: V) : Try<V, Nothing>() {
        override fun get(): V = value
    }

    data class Failure<out E : Exception>(val error: E) : Try<Nothing, E>() {
        override fun get(): Nothing = throw error
    }

    companion object {
        @JvmStatic
        fun <E : Exception> fail(ex: E) = Failure(ex)

        @JvmStatic
        fun <V> success(value: V) = Success(value)

        @JvmStatic
        fun <V> compute(f: () -> V): Try<V, Exception> {
            return try {
                success(f())
            } catch (ex: Exception) {
                fail(ex)
            }
        }
    }
}
