/*
 * A two-case result type: Success carries the left value and Failure the right, fold maps either
 * case to one type, and unfoldOrThrow returns the left value or throws.
 */
package jetbrains.jetpass.core.lang

sealed class Either<out L, out R> {
    fun <T> fold(left: (L) -> T, right: (R) -> T): T =
            when (this) {
                is Success -> left(this.value)
                is Failure -> right(this.value)
            }

    fun unfoldOrThrow(errorBuilder: (R) -> Exception): L =
            when (this) {
                is Success -> this.value
                is Failure -> throw errorBuilder(this.value)
            }

    /**
     * Internal constructors mean instances are only created within this module.
     */
    class Success<T> internal constructor(val value: T) : Either<T, Any>()
    class Failure<T> internal constructor(val value: T) : Either<Any, T>()
}
