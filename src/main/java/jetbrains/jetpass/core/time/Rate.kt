/*
 * Builds a count-per-period rate, so 5 per 1.minute gives Rate(5, PT1M), with both values checked
 * on construction.
 */
package jetbrains.jetpass.core.time

import java.time.Duration

import jetbrains.jetpass.core.lang.requirePositive
import jetbrains.jetpass.core.lang.requirePositiveOrZero

infix fun Int.per(period: Duration) = Rate(this, period)

data class Rate(val permits: Int, val period: Duration) {
    init {
        // The period is checked through its whole-millisecond count, so a positive period under
        // one millisecond checks as zero.
        requirePositiveOrZero(period.toMillis(), "period")
        requirePositive(::permits)
    }
}
