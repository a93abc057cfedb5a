/*
 * Validates an X.509 certificate in three stages, each throwing CertificateValidationException on
 * its first failure. The stages check validity dates against the current time, then a PKIX path
 * from the certificate to one of the given trusted issuers, then each CRL reachable by a URI in
 * its distribution points. Lower-level exceptions are translated into the matching factory, so
 * callers only see one exception type. Path building uses the BouncyCastle provider, which is
 * registered when the object initializes.
 */
package jetbrains.jetpass.core.security.cert

import java.net.URL
import java.security.Security
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Base64
import java.util.Date

import mu.KLogging

import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.jce.provider.BouncyCastleProvider

object CertificateValidator : KLogging() {
    init {
        // Registers the provider named "BC" that the CertStore and CertPathBuilder lookups below
        // ask for; Security ignores a repeat add of a provider that is already installed.
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Validates the certificate.
     *
     * @throws CertificateValidationException
     */
    fun validate(certificate: X509Certificate, trustedIssuers: List<X509Certificate>) {
        // Cheap local checks run first, so CRLs are downloaded only for a certificate that is in
        // date and chains to a trusted issuer.
        assertDates(certificate)
        assertTrustedIssuers(certificate, trustedIssuers)
        assertRevocation(certificate)
    }

    private fun assertDates(certificate: X509Certificate) {
        // A Date is an instant, so choosing the UTC zone does not shift the comparison.
        val now = Date.from(ZonedDateTime.now(ZoneOffset.UTC).toInstant())
        try {
            certificate.checkValidity(now)
        } catch (ex: CertificateExpiredException) {
            throw CertificateValidationException.certExpired(certificate, ex)
        } catch (ex: CertificateNotYetValidException) {
            throw CertificateValidationException.certNotYetValid(certificate, ex)
        }
    }

    /**
     * Reads every CRL that the certificate's CRL Distribution Points name by URI; a certificate
     * without the extension has nothing to check.
     */
    private fun assertRevocation(certificate: X509Certificate) {
        // The extension value comes wrapped in a DER OCTET STRING, which must be unwrapped before
        // the distribution points can be parsed.
        val extension = certificate.getExtensionValue(Extension.cRLDistributionPoints.id) ?: return
        // Points without a full name are skipped and only URI entries are kept; for example, a
        // point listing a directory name and one URI yields just that URI.
        val crlUrls = CRLDistPoint.getInstance(ASN1OctetString.getInstance(extension).octets).distributionPoints
            .flatMap { (it.distributionPoint?.name as? GeneralNames)?.names.orEmpty().asIterable() }
            .filter { it.tagNo == GeneralName.uniformResourceIdentifier }
            .map { it.name.toString() }
        // URLs are checked in order, and the first unreachable list or revoked entry throws, so
        // later URLs are never fetched.
        for (crlUrl in crlUrls) {
            val crl = try {
                URL(crlUrl).openStream().use { CertificateFactory.getInstance("X.509").generateCRL(it) }
            } catch (ex: Exception) {
                // A malformed URL, an I/O failure and unparsable CRL data all map to the same
                // error.
                throw CertificateValidationException.revocationListInaccessible(certificate, crlUrl, ex)
            }
            if (crl.isRevoked(certificate)) {
                throw CertificateValidationException.certRevoked(certificate)
            }
        }
    }

    private fun assertTrustedIssuers(certificate: X509Certificate, trustedIssuers: List<X509Certificate>) {
        // PKIXBuilderParameters rejects an empty anchor set, so the empty case gets its own error
        // first.
        if (trustedIssuers.isEmpty()) {
            throw CertificateValidationException.trustedIssuersRequired(certificate)
        }
        val issuerSelect = X509CertSelector().also { it.certificate = certificate }
        val trustedAnchors = trustedIssuers.map { TrustAnchor(it, null) }.toSet()

        // The store holds only the certificate itself, so a path is found only when one of the
        // trusted issuers issued it directly.
        val intermediatesStore = CertStore.getInstance(
            "Collection",
            CollectionCertStoreParameters(listOf(certificate)), "BC"
        )
        val params = PKIXBuilderParameters(
            trustedAnchors,
            issuerSelect
        ).also {
            // Revocation is checked separately by assertRevocation.
            it.isRevocationEnabled = false
            it.addCertStore(intermediatesStore)
        }
        val builder = CertPathBuilder.getInstance("PKIX", "BC")
        try {
            // The built path is discarded; success means only that no exception was thrown.
            builder.build(params)
        } catch (ex: CertPathBuilderException) {
            // The lambda runs only when debug logging is on, so the PEM text is encoded only then.
            logger.debug { "Failed to validate [${certificate.subjectDN.name}]: ${certificate.toPemString()}" }
            throw CertificateValidationException.notTrustedChain(certificate, ex)
        } catch (ex: Exception) {
            throw CertificateValidationException.failedValidation(certificate, ex)
        }
    }

    /**
     * Wraps the single-line Base64 of the DER encoding in PEM markers, with no line breaks.
     */
    internal fun X509Certificate.toPemString(): String {
        return "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(
            encoded
        ) + "-----END CERTIFICATE-----"
    }
}
