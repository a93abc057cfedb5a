/*
 * Signals that a key can't be processed because the limit on tracked keys is exceeded.
 */
package jetbrains.jetpass.core.throttling

class MaxSizeExceededException(key: String, maxSize: Int) :
    RateLimiterException("Max size [$maxSize] of tracked keys has been exceeded on a key [$key]. The key can't be processed. Try latter.")
