/*
 * Extension functions let a certificate validate itself by forwarding to CertificateValidator; the
 * vararg form turns its issuers into a list, so calling it with none fails with
 * trustedIssuersRequired.
 */
@file:JvmName("CertificateValidatorKt")

package jetbrains.jetpass.core.security.cert

import java.security.cert.X509Certificate

fun X509Certificate.validate(vararg trustedIssuers: X509Certificate) {
    CertificateValidator.validate(this, trustedIssuers.toList())
}

/**
 * Validates the certificate.
 *
 * @throws CertificateValidationException
 */
fun X509Certificate.validate(trustedIssuers: List<X509Certificate>) =
    CertificateValidator.validate(this, trustedIssuers)
