/*
 * Argument checks built on require: each helper supplies a condition and message to
 * requireArgument, which throws IllegalArgumentException when the condition is false. The property
 * variants take both the value and its name from a bound property reference.
 */
package jetbrains.jetpass.core.lang

import kotlin.reflect.KProperty0

fun <T> requireArgument(value: T, name: String? = null, message: String? = null, condition: (T) -> Boolean) {
    // The message is only built on failure; with no name given it reads "Argument null has illegal
    // value".
    require(condition(value)) { message ?: "Argument $name has illegal value [$value]" }
}

fun <T> requireNotNull(value: T, name: String? = null, message: String? = null) {
    requireArgument(value, name, message) { it != null }
}

fun requirePositiveOrZero(value: Number, name: String? = null) {
    // Numbers are compared as Double, so 0 passes and -0.5 fails.
    requireArgument(value, name, "Argument${name?.let { " $it" } ?: ""} should be positive") { it.toDouble() >= 0 }
}

fun requirePositive(value: Number, name: String? = null) {
    requireArgument(value, name, "Argument${name?.let { " $it" } ?: ""} should be positive") { it.toDouble() > 0 }
}

fun <T> requireProp(arg: KProperty0<T>, message: String? = null, condition: (T) -> Boolean) {
    requireArgument(arg.get(), arg.name, message, condition)
}

fun <T> requirePropNotNull(arg: KProperty0<T>, message: String? = null) {
    requireNotNull(arg.get(), arg.name, message)
}

fun <T : Number> requirePositive(arg: KProperty0<T>) {
    requirePositive(arg.get(), arg.name)
}
