/*
 * Checks that Rate requires a positive permit count and a period that is not negative, and that
 * the Int and Long Duration extensions match java.time.Duration factories.
 */
package jetbrains.jetpass.core.time

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RateTest {
    @Test
    fun `rate needs positive permits and a period that is not negative`() {
        // The infix per builds a Rate equal to the constructor form.
        assertEquals(Rate(5, Duration.ofMinutes(1)), 5 per 1.minute)
        assertEquals(Duration.ofHours(600), Rate(1, 600.hours).period)
        assertFailsWith<IllegalArgumentException> { Rate(0, 1.minute) }
        // A negative period is refused, while a zero period is not covered by these checks.
        assertFailsWith<IllegalArgumentException> { Rate(1, Duration.ofMillis(-1)) }
    }

    @Test
    fun `duration extensions`() {
        assertEquals(Duration.ofHours(2), 2.hours)
        // 3,000,000,000 exceeds Int.MAX_VALUE, so this exercises the Long overload.
        assertEquals(Duration.ofHours(3_000_000_000), 3_000_000_000.hours)
        // The singular forms are aliases that give the same Duration as the plural forms.
        assertEquals(listOf(1.hours, 1.minutes, 1.seconds, 1.millis), listOf(1.hour, 1.minute, 1.second, 1.millisecond))
        assertEquals(Duration.ofMinutes(90), 90L.minutes)
        assertEquals(Duration.ofSeconds(3), 3L.seconds)
        assertEquals(Duration.ofMillis(4), 4L.millis)
    }
}
