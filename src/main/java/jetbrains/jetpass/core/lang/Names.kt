/*
 * Derives a property-style name from a function or method name by dropping a get or is prefix and
 * lowercasing the leading abbreviation.
 */
package jetbrains.jetpass.core.lang

import java.lang.reflect.Method
import kotlin.reflect.KFunction

fun KFunction<*>.getStrippedName() = this.name.getStrippedName()

fun Method.getStrippedName() = this.name.getStrippedName()

// Lowercases the leading abbreviation, e.g. "URLPath" -> "urlPath"
private fun String.getStrippedName(): String {
    // At most one get and then one is are removed, so "getIsOpen" becomes "Open".
    val propertyName = this.removePrefix("get").removePrefix("is")

    var isReadingLeadingAbbreviation = true

    // For "getName": N at index 0 becomes n, then lowercase a clears the flag, giving "name".
    return propertyName.asSequence().mapIndexed { i, c ->
        isReadingLeadingAbbreviation = isReadingLeadingAbbreviation &&
                when {
                    !c.isUpperCase() -> false
                    i == 0 -> true
                    else -> {
                        val next = propertyName.getOrNull(i + 1)
                        // A capital followed by a lowercase letter starts the next word and keeps
                        // its case; once the flag turns false it stays false.
                        next == null || next.isUpperCase()
                    }
                }
        if (isReadingLeadingAbbreviation) c.toLowerCase() else c
    }.joinToString(separator = "")
}
