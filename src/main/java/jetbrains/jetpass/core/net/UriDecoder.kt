/*
 * Converts between one newline-separated string and a list of cleaned entries.
 */
package jetbrains.jetpass.core.net

object UriDecoder {
    private const val NEW_LINE = "\n"
    private val CARRIAGE_RETURN = '\r'

    @JvmStatic
    fun toString(uris: Iterable<String>): String {
        return uris.joinToString(NEW_LINE)
    }

    @JvmStatic
    fun splitAndTrim(uris: String?): Iterable<String> {
        if (uris == null) return emptyList()
        // Each line is trimmed, carriage returns are removed, and empty lines are dropped, so "a",
        // " ", " b" give [a, b].
        return uris
                .splitToSequence(NEW_LINE)
                .mapNotNull { it.trim().filter { char -> char != CARRIAGE_RETURN }.takeIf { trimmed -> trimmed.isNotEmpty() }}
                .toList()
    }

    @JvmStatic
    fun fix(uris: String): String? {
        // Input with no non-blank lines joins to an empty string, which becomes null.
        return toString(splitAndTrim(uris)).takeIf { it.isNotEmpty() }
    }
}
