/*
 * Unchecked base type that both throttling exceptions above extend.
 */
package jetbrains.jetpass.core.throttling

open class RateLimiterException(message: String) : RuntimeException(message)
