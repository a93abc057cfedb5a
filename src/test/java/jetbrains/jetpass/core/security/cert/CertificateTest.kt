/*
 * Tests certificate parsing, subject lookup and validation against fixture PEM files. A
 * certificate is validated against a list of trusted issuers, and each failure is reported as a
 * CertificateValidationException whose code names the cause. The revocation test serves ca.crl
 * from a local HttpServer on the port that the fixtures' CRL distribution points name. It then
 * expects CERT_REVOKED for the revoked leaf and REVOCATION_LIST_INACCESSIBLE for the leaf whose
 * CRL host does not answer, with the failing URL in the exception's parameters.
 */
package jetbrains.jetpass.core.security.cert

import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.cert.X509Certificate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.CERT_EXPIRED
import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.CERT_ISSUER_NOT_TRUSTED
import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.CERT_NOT_YET_VALID
import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.CERT_REVOKED
import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.REVOCATION_LIST_INACCESSIBLE
import jetbrains.jetpass.core.security.cert.CertificateValidationException.Companion.TRUSTED_ISSUERS_REQUIRED

import com.sun.net.httpserver.HttpServer

/**
 * The PEM files in src/test/resources/cert were made once with `openssl ca`: a CA, and leaves of
 * it whose CRL distribution point is http://127.0.0.1:38917/ca.crl, served here, except
 * unreachable.pem's, http://127.0.0.1:9/ca.crl, where nothing answers. ca.crl revokes revoked.pem.
 */
class CertificateTest {
    /**
     * The !! makes a missing fixture fail the test with a NullPointerException instead of a parse
     * error.
     */
    private fun pem(name: String) = javaClass.getResource("/cert/$name")!!.readText()

    private fun cert(name: String) = deserializeCertificate(pem("$name.pem"))

    /**
     * The CA is loaded once per test instance and is the default trusted issuer for failure().
     */
    private val ca = cert("ca")

    private fun failure(name: String, trustedIssuers: List<X509Certificate> = listOf(ca)) =
        assertFailsWith<CertificateValidationException> { cert(name).validate(trustedIssuers) }

    @Test
    fun `reads a certificate and its subject from PEM`() {
        val pem = pem("good.pem")
        val certificate = deserializeCertificate(pem)
        // A URL-encoded PEM with its newlines removed must parse to an equal certificate.
        assertEquals(certificate, deserializeCertificate(URLEncoder.encode(pem.replace("\n", ""), "UTF-8")))
        // openssl x509 -in good.pem -noout -fingerprint -sha1
        assertEquals("d446d7a811907299806a6968264fbd5fcef3f89f", certificate.thumbprint())
        assertEquals("good.test", certificate.extractSubjectDnRdn("CN"))
        // An attribute can be named by its short name, by its dotted OID, or by the dotted OID
        // prefixed with "OID.".
        assertEquals("good.test", certificate.extractSubjectDnRdn("2.5.4.3"))
        assertEquals("Jetpass Test", certificate.extractSubjectDnRdn("OID.2.5.4.10"))
        // An attribute that is absent from the subject yields null rather than throwing.
        assertNull(certificate.extractSubjectDnRdn("OU"))
        assertNull(certificate.extractSubjectDnRdn("2.5.4.11"))
    }

    @Test
    fun `refuses expired, not yet valid and untrusted certificates`() {
        val expired = failure("expired")
        assertEquals(CERT_EXPIRED, expired.code)
        // notAfter is 2001-01-01T00:00:00Z
        assertEquals("Certificate [CN=expired.test, O=Jetpass Test] is not valid after 2001-01-01 00:00 GMT", expired.message)
        assertEquals(CERT_NOT_YET_VALID, failure("future").code)
        // A trusted list that holds only an unrelated certificate is rejected as an untrusted
        // issuer.
        assertEquals(CERT_ISSUER_NOT_TRUSTED, failure("good", listOf(cert("revoked"))).code)
        val noIssuers = assertFailsWith<CertificateValidationException> {
            // The validator is called directly here with an empty list of trusted issuers.
            CertificateValidator.validate(cert("good"), emptyList())
        }
        assertEquals(TRUSTED_ISSUERS_REQUIRED, noIssuers.code)
    }

    @Test
    fun `checks the revocation lists that a certificate names`() {
        val crl = pem("ca.crl").toByteArray()
        // The port must match the one in the fixtures' CRL URLs; a backlog of 0 lets the system
        // choose the queue length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 38917), 0)
        server.createContext("/ca.crl") { exchange ->
            exchange.sendResponseHeaders(200, crl.size.toLong())
            exchange.responseBody.use { it.write(crl) }
        }
        server.start()
        try {
            cert("good").validate(ca)
            // The self-signed CA validates with itself as the trusted issuer.
            ca.validate(ca)
            assertEquals(CERT_REVOKED, failure("revoked").code)
            val unreachable = failure("unreachable")
            assertEquals(REVOCATION_LIST_INACCESSIBLE, unreachable.code)
            assertEquals("http://127.0.0.1:9/ca.crl", unreachable.parameters["crlUrl"])
        } finally {
            // The server is stopped in finally so that the port is freed even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
