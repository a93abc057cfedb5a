package jetbrains.jetpass.core.time

import java.time.Duration

/**
 * Infix form, so 5 per 1.minute builds Rate(5, 1.minute).
 */
infix fun Int.per(period: Duration) = Rate(this, period)
