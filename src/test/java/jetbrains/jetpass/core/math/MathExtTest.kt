/*
 * Checks round: with no argument it keeps two decimal places (1.236 gives 1.24), and at zero
 * places 1.5 rounds up to 2.0.
 */
package jetbrains.jetpass.core.math

import kotlin.test.Test
import kotlin.test.assertEquals

class MathExtTest {
    @Test
    fun `rounds to decimal places`() {
        assertEquals(1.24, 1.236.round())
        assertEquals(2.0, 1.5.round(0))
    }
}
