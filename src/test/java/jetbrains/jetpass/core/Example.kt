/*
 * Demonstrates the library end to end as a runnable program that takes two PEM file paths. It
 * parses both certificates, prints the first one's thumbprint and CN, and validates it against the
 * second as its only trusted issuer. It then drives a RateLimiter for one key until the limiter
 * throws RateExceededException, and shows that a whitelisted key is left uncounted.
 */
package jetbrains.jetpass.core

import java.io.File

import jetbrains.jetpass.core.security.cert.CertificateValidationException
import jetbrains.jetpass.core.security.cert.deserializeCertificate
import jetbrains.jetpass.core.security.cert.extractSubjectDnRdn
import jetbrains.jetpass.core.security.cert.thumbprint
import jetbrains.jetpass.core.security.cert.validate
import jetbrains.jetpass.core.throttling.KeysConcurrentMap
import jetbrains.jetpass.core.throttling.LeakyBucketMap
import jetbrains.jetpass.core.throttling.RateExceededException
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.core.time.hour
import jetbrains.jetpass.core.time.per

/**
 * The README's example: reads a certificate and its trusted issuer from PEM files and validates
 * it, then counts failed attempts for one key until the rate limiter refuses it.
 */
fun main(args: Array<String>) {
    // args[0] is the certificate to check and args[1] is its issuer; a missing argument throws
    // ArrayIndexOutOfBoundsException before anything prints.
    val certificate = deserializeCertificate(File(args[0]).readText())
    val issuer = deserializeCertificate(File(args[1]).readText())
    println("thumbprint: ${certificate.thumbprint()}")
    println("CN: ${certificate.extractSubjectDnRdn("CN")}")
    try {
        certificate.validate(issuer)
        println("valid")
    } catch (ex: CertificateValidationException) {
        println("${ex.code}: ${ex.message}")
    }

    val whiteList = KeysConcurrentMap<String>().apply { put("admin") }
    // Positional settings are leaksEnabled false, maxSize 100, leaksRate 3 per hour and
    // maxValuePerKey 3. ThrottlingTest shows that each counted call pours 1, so this loop prints
    // 1, 2 and 3, and the fourth call throws.
    val keyMap = LeakyBucketMap<String>(LeakyBucketMap.Settings(false, 100, 3 per 1.hour, 3))
    val limiter = RateLimiter(RateLimiter.Settings(true), keyMap, whiteList)
    try {
        while (true) {
            limiter.execute("alice", isCaptchaVerified = false) { }
            println("failed attempts of alice: ${keyMap.get("alice")}")
        }
    } catch (ex: RateExceededException) {
        println("RateExceededException: ${ex.message}")
    }
    // The whitelisted key is never poured, so the next line prints 0, which is what get returns
    // for an absent key.
    limiter.execute("admin", isCaptchaVerified = false) { }
    println("failed attempts of whitelisted admin: ${keyMap.get("admin")}")
}
