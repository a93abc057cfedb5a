/*
 * Extension properties that turn Int or Long counts into java.time Durations of hours, minutes,
 * seconds or milliseconds; Int forms widen to Long first, and singular names are aliases of the
 * plural ones.
 */
package jetbrains.jetpass.core.time

import java.time.Duration

val Long.hours: Duration
    get() = Duration.ofHours(this)

val Int.hours
    get() = toLong().hours

val Int.hour
    get() = hours

val Long.minutes: Duration
    get() = Duration.ofMinutes(this)

val Int.minutes
    get() = toLong().minutes

val Int.minute
    get() = minutes

val Long.seconds: Duration
    get() = Duration.ofSeconds(this)

val Int.seconds
    get() = toLong().seconds

val Int.second
    get() = seconds

val Long.millis: Duration
    get() = Duration.ofMillis(this)

val Int.millis
    get() = toLong().millis

val Int.millisecond
    get() = millis
