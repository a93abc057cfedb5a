/*
 * Exception naming the key that exceeded its rate, with permits and period.
 */
package jetbrains.jetpass.core.throttling

import jetbrains.jetpass.core.time.Rate

class RateExceededException(key: String, rate: Rate) :
    RateLimiterException("Maximum rate [${rate.permits} per ${rate.period}] has been exceeded for [$key]. Please try later.")
