/*
 * Validates newline-separated address lists: UriDecoder splits the text into lines, and each line
 * must parse as a URI, and for the URL check also as a URL.
 */
package jetbrains.jetpass.core.net

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

fun isValidURLs(propertyValue: String?): Boolean {
    // A null or blank input splits to no entries, and all on an empty list is true, so it counts
    // as valid.
    return UriDecoder.splitAndTrim(propertyValue).all { it.isURI() && it.isURL() }
}

fun isValidURIs(propertyValue: String?): Boolean {
    return UriDecoder.splitAndTrim(propertyValue).all { it.isURI() }
}

fun String.isURI(): Boolean {
    return try {
        // underscores are replaced so that host names containing them still parse
        URI(replace("_", "-")).parseServerAuthority()
        true
    } catch (e: URISyntaxException) {
        false
    }
}

fun String.isURL(): Boolean {
    return try {
        URL(this)
        true
    } catch (e: MalformedURLException) {
        false
    }
}
