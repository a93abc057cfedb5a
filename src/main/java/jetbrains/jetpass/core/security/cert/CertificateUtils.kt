/*
 * Parses PEM certificate text into an X509Certificate, computes its SHA-1 thumbprint over the
 * encoded form, and reads attributes from the subject DN. Attribute lookup first tries an object
 * identifier through the JDK internal X500Name, then falls back to matching the RDN type by name
 * with LdapName. A single file-level X.509 CertificateFactory performs all parsing.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package jetbrains.jetpass.core.security.cert

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.naming.ldap.LdapName

import jetbrains.jetpass.core.lang.asInstanceOf

import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.digest.DigestUtils

import sun.security.util.ObjectIdentifier
import sun.security.x509.X500Name

fun deserializeCertificate(pemString: String): X509Certificate {
    // Text with no newline, carriage return or space is treated as URL-encoded and decoded first;
    // multi-line PEM is used as given.
    val isUrlEncoded = pemString.all { it !in arrayOf('\n', '\r', ' ') }
    val input = if (isUrlEncoded) URLDecoder.decode(pemString, "UTF-8") else pemString
    val certData = input
            .replace("\n", "")
            .removePrefix("-----BEGIN CERTIFICATE-----")
            .removeSuffix("-----END CERTIFICATE-----")
    val certBytes = Base64.decodeBase64(certData.trim())
    return ByteArrayInputStream(certBytes).use { factory.generateCertificate(it).asInstanceOf<X509Certificate>() }
}

fun X509Certificate.thumbprint(): String = DigestUtils.sha1Hex(this.encoded)

/**
 * Accepts a dotted OID, optionally prefixed with "OID.", or an attribute type name such as CN.
 */
fun X509Certificate.extractSubjectDnRdn(rdn: String) = this.searchInSubjectDNByOid(rdn) ?: this.searchInSubjectDNByName(rdn)

fun X509Certificate.searchInSubjectDNByName(name: String): String? {
    val ldapDN = LdapName(this.subjectDN.name)
    // The type comparison is exact and case-sensitive, and the first matching RDN is used.
    val rdnName = ldapDN.rdns.find { it.type == name }
    return rdnName?.value?.toString()
}

fun X509Certificate.searchInSubjectDNByOid(oid: String): String? {
    return try {
        // Yields null when the subject is not an X500Name; a malformed OID throws, and the catch
        // turns that into null, so the name lookup runs.
        val x500Name = this.subjectDN as? X500Name
        val attribute = x500Name?.findMostSpecificAttribute(ObjectIdentifier.of(oid.removePrefix("OID.")))
        attribute?.getAsString()
    } catch (ex: Exception) {
        null
    }
}

/**
 * Created when the file's declarations load and reused for every deserializeCertificate call.
 */
private val factory = CertificateFactory.getInstance("X.509")
