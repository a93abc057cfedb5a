package jetbrains.jetpass.core.time

import java.time.Duration

import jetbrains.jetpass.core.lang.requirePositive
import jetbrains.jetpass.core.lang.requirePositiveOrZero

data class Rate(val permits: Int, val period: Duration) {
    init {
        // A zero period is allowed, but permits must be positive.
        period.toMillis().requirePositiveOrZero("period");
        ::permits.requirePositive()
    }
}
