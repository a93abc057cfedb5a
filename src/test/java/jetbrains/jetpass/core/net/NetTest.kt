/*
 * Checks the newline-separated URL-list validators and UriDecoder, which trims each line and drops
 * blank lines.
 */
package jetbrains.jetpass.core.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetTest {
    @Test
    fun `checks every line of a URL list`() {
        // Every non-blank line must be a URL; surrounding spaces, CRLF and empty lines are
        // tolerated, and an underscore in the host name is accepted.
        assertTrue(isValidURLs(" https://my_host.example.com/path\r\n\nhttp://example.com:8080 "))
        assertFalse(isValidURLs("https://example.com\nhttp://exa mple.com"))
        assertTrue(isValidURLs(null))
        assertTrue(isValidURLs(" \n "))
        // A URN is a valid URI but not a URL, so the two validators disagree on it.
        assertTrue(isValidURIs("urn:isbn:0451450523"))
        assertFalse(isValidURLs("urn:isbn:0451450523"))
    }

    @Test
    fun `uri decoder splits and joins lines`() {
        assertEquals(listOf("a", "b"), UriDecoder.splitAndTrim(" a \r\n\n b\r"))
        assertEquals("a\nb", UriDecoder.fix(" a\r\n \nb "))
        // When only whitespace lines remain, fix returns null rather than an empty string.
        assertNull(UriDecoder.fix(" \r\n "))
    }
}
