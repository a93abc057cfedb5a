/*
 * Rounds a Double by scaling to a Long and back, so 1.236 at two places becomes 124 and then 1.24.
 */
package jetbrains.jetpass.core.math

import kotlin.math.pow
import kotlin.math.roundToLong

fun Double.round(decimalPlaces: Int = 2): Double {
    val pow = 10.0.pow(decimalPlaces).toLong()
    return (this * pow).roundToLong().toDouble() / pow
}
