/*
 * Builds the one exception type that certificate validation throws, with one factory per kind of
 * failure. Each factory pairs a code constant with a readable message that names the certificate
 * subject. Where there is an underlying exception, it is kept as the cause. Key facts are also
 * copied into a string map, so callers can log or show them without parsing the message. Dates in
 * messages are formatted in UTC to the minute.
 */
package jetbrains.jetpass.core.security.cert

import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The constructor is private, so instances come only from the companion factories, and code is
 * always one of the constants below.
 */
class CertificateValidationException private constructor(
    val code: String,
    message: String,
    cause: Throwable?,
    vararg params: Pair<String, String>
) : RuntimeException(message, cause) {
    /**
     * Built from the vararg pairs; if a key repeats, the last pair wins, though no factory here
     * repeats a key.
     */
    val parameters: Map<String, String> = params.toMap()

    companion object {
        // Minute precision in UTC, so seconds are dropped and the zone matches the "GMT" suffix
        // the messages append.
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

        // Stable codes let callers branch on the kind of failure instead of on message text.
        const val CERT_EXPIRED = "validation-certificate-expired"
        const val CERT_NOT_YET_VALID = "validation-certificate-not-yet-valid"
        const val CERT_ISSUER_NOT_TRUSTED = "validation-certificate-issuer-not-trusted"
        const val CERT_REVOKED = "validation-certificate-revoked"
        const val REVOCATION_LIST_INACCESSIBLE = "validation-certificate-revocation-list-inaccessible"
        const val FAILED_TO_VALIDATE = "validation-certificate-failed"
        const val TRUSTED_ISSUERS_REQUIRED = "validation-certificate-trusted-issuers-required"

        // Used when no PKIX path to a trusted anchor can be built; both subject and issuer DNs are
        // kept so the unknown issuer can be identified.
        fun notTrustedChain(certificate: X509Certificate, cause: Exception): CertificateValidationException {
            return CertificateValidationException(
                CERT_ISSUER_NOT_TRUSTED,
                "The issuer of the [${certificate.subjectDN.name}] certificate is not among trusted issuers or the certificate signature is invalid",
                cause,
                "subjectDn" to certificate.subjectDN.name,
                "issuerDn" to certificate.issuerDN.name
            )
        }

        // Catch-all for path-building errors that are not a CertPathBuilderException.
        fun failedValidation(certificate: X509Certificate, cause: Exception): CertificateValidationException {
            return CertificateValidationException(
                FAILED_TO_VALIDATE,
                "Failed to validate [${certificate.subjectDN.name}] certificate",
                cause,
                "subjectDn" to certificate.subjectDN.name,
                "issuerDn" to certificate.issuerDN.name
            )
        }

        fun certNotYetValid(
            certificate: X509Certificate,
            cause: CertificateNotYetValidException
        ): CertificateValidationException {
            // The notBefore parameter holds raw epoch milliseconds as a decimal string, unlike the
            // formatted text in the message; certExpired does the same for notAfter.
            return CertificateValidationException(
                CERT_NOT_YET_VALID,
                "Certificate [${certificate.subjectDN.name}] is not valid until ${DATE_FORMAT.format(certificate.notBefore.toInstant())} GMT",
                cause,
                "subjectDn" to certificate.subjectDN.name,
                "notBefore" to certificate.notBefore.time.toString()
            )
        }

        fun certExpired(
            certificate: X509Certificate,
            cause: CertificateExpiredException
        ): CertificateValidationException {
            return CertificateValidationException(
                CERT_EXPIRED,
                "Certificate [${certificate.subjectDN.name}] is not valid after ${DATE_FORMAT.format(certificate.notAfter.toInstant())} GMT",
                cause,
                "subjectDn" to certificate.subjectDN.name,
                "notAfter" to certificate.notAfter.time.toString()
            )
        }

        // No cause here, because revocation is found by a CRL lookup rather than by a thrown
        // exception.
        fun certRevoked(certificate: X509Certificate): CertificateValidationException {
            return CertificateValidationException(
                CERT_REVOKED,
                "Certificate [${certificate.subjectDN.name}] was revoked",
                null,
                "subjectDn" to certificate.subjectDN.name
            )
        }

        fun revocationListInaccessible(
            certificate: X509Certificate,
            crlUrl: String,
            cause: Exception
        ): CertificateValidationException {
            // The cause text is also copied into parameters, falling back to the literal "empty"
            // when the exception has no message.
            return CertificateValidationException(
                REVOCATION_LIST_INACCESSIBLE,
                "Revocation list [$crlUrl] of certificate [${certificate.subjectDN.name}] is not accessible",
                cause,
                "subjectDn" to certificate.subjectDN.name,
                "crlUrl" to crlUrl,
                "cause" to (cause.message ?: "empty")
            )
        }

        // Raised before any path building when the list of trusted issuers is empty.
        fun trustedIssuersRequired(certificate: X509Certificate): CertificateValidationException {
            return CertificateValidationException(
                TRUSTED_ISSUERS_REQUIRED,
                "Certificate ${certificate.subjectDN.name} cannot be validated as no trusted issuers were found",
                null,
                "subjectDn" to certificate.subjectDN.name
            )
        }
    }
}
