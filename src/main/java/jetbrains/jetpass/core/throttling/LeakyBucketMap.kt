/*
 * Keeps per-key counters that pour raises and leak lowers, with one cap on each value and another
 * cap on the number of keys. Counters live in a ConcurrentHashMap and are changed through
 * compare-and-set loops. innerSize counts keys separately, so a new key is admitted only after it
 * reserves a slot. When leaks are enabled, a scheduled job drains every key by the rate's permits
 * and then reschedules itself one rate period later. updateSettings swaps the settings and starts,
 * stops or restarts that job as needed.
 */
package jetbrains.jetpass.core.throttling

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.jetpass.core.lang.requireArgument
import jetbrains.jetpass.core.lang.requirePositive
import jetbrains.jetpass.core.lang.requirePositiveOrZero
import jetbrains.jetpass.core.threading.NamedThreadFactory
import jetbrains.jetpass.core.time.Rate
import jetbrains.jetpass.core.time.hours
import jetbrains.jetpass.core.time.per
import jetbrains.jetpass.core.time.second

import mu.KotlinLogging

open class LeakyBucketMap<Key>(
    settings: Settings = Settings(
        leaksEnabled = false,
        maxSize = 10000,
        leaksRate = 100 per 24.hours,
        maxValuePerKey = 300
    ),
    private val scheduler: Scheduler = StandardScheduler(
        Executors.newScheduledThreadPool(
            1, NamedThreadFactory("leaky-map-pool")
        )
    ),
    private val minRatePeriod: Duration = 1.second
) {
    /**
     * A key stays present only while its value is positive; leak removes it once the value reaches
     * zero.
     */
    private val map = ConcurrentHashMap<Key, Int>()
    /**
     * Counts reserved slots, so it can briefly exceed the map size while a pour sits between
     * reserving a slot and inserting.
     */
    private val innerSize = AtomicInteger()
    /**
     * Holds the latest scheduled drain; it is written and cancelled under the instance lock.
     */
    private var periodicJobSchedule: ScheduledFuture<*>? = null
    private val logger = KotlinLogging.logger {}
    var settings: Settings = settings
        private set

    /**
     * Thread safe
     * @return Key value after the operation (sum)
     * @throws RateExceededException
     * @throws MaxSizeExceededException
     */
    fun pour(key: Key, amount: Int = 1): Int {
        requirePositiveOrZero(amount, "amount")
        if (amount == 0) return get(key)

        // Settings are read once, so a single call checks against one snapshot even if
        // updateSettings runs at the same time.
        val settings = settings
        while (true) {
            val current = map[key]
            val next = (current ?: 0) + amount
            // Example: with maxValuePerKey 300, current 299 and amount 2, next is 301 and the call
            // throws before changing anything.
            if (next > settings.maxValuePerKey) {
                throw RateExceededException(keyToString(key), settings.leaksRate)
            }

            // For an absent key, a size slot is reserved before inserting so concurrent inserts
            // can't overshoot maxSize. If another thread inserted first, the slot is released and
            // the loop retries as an update.
            if (current == null) {
                increaseSizeOrThrow(key)
                if (map.putIfAbsent(key, next) == null) {
                    return next
                } else {
                    // another key stored concurrently
                    innerSize.decrementAndGet()
                }
            } else {
                // replace fails if the value changed since it was read, and the loop then reads it
                // again.
                if (map.replace(key, current, next)) return next
            }
        }
    }

    /**
     * An absent key yields 0. Example: a value of 3 leaked by 5 gives -2, so the key is removed,
     * its size slot is freed and the call returns 0.
     */
    fun leak(key: Key, amount: Int = 1): Int {
        requirePositiveOrZero(amount, "amount")
        if (amount == 0) return get(key)

        while (true) {
            val current = map[key] ?: return 0
            val next = current - amount
            if (next > 0) {
                if (!map.replace(key, current, next)) {
                    continue
                }
                return next
            } else {
                if (map.remove(key, current)) {
                    innerSize.decrementAndGet()
                    return 0
                }
            }
        }
    }

    val size
        get() = innerSize.get()

    fun get(key: Key) = map[key] ?: 0

    /**
     * Does nothing when the transform returns equal settings. Otherwise it validates the new
     * settings and rejects a maxSize below the current key count before changing anything.
     */
    fun updateSettings(transform: Settings.() -> Settings) {
        val newSettings = settings.transform()
        if (newSettings == settings) {
            return
        }
        validateSettings(newSettings)

        if (innerSize.get() > newSettings.maxSize) {
            throw KeyMapMaxSizeUpdateException(newSettings.maxSize, innerSize.get())
        }

        if (settings.leaksEnabled && !newSettings.leaksEnabled) {
            cancelPeriodicJob()
        }

        var restartPeriodicJob = false
        // A rate change while leaks stay enabled cancels the job and restarts it, so the new
        // period takes effect.
        if (
            settings.leaksEnabled && newSettings.leaksEnabled && settings.leaksRate != newSettings.leaksRate
        ) {
            cancelPeriodicJob()
            restartPeriodicJob = true
        }

        restartPeriodicJob = restartPeriodicJob || (!settings.leaksEnabled && newSettings.leaksEnabled)

        // Settings are assigned before the restart so that doPeriodicJob reads the new rate; the
        // restart drains at once.
        settings = newSettings
        if (restartPeriodicJob) {
            doPeriodicJob()
        }
    }

    /**
     * Gives the milliseconds until the next drain, or a full rate period when no job is scheduled
     * or its delay is negative.
     */
    val cooldownDelay: Long
        get() = periodicJobSchedule?.getDelay(TimeUnit.MILLISECONDS)
            ?.takeIf { it >= 0 }
            ?: settings.leaksRate.period.toMillis()

    /**
     * Lists the keys whose value has reached the per-key cap, so any further pour into them
     * throws.
     */
    val fullBuckets: Set<Key>
        get() = map
            .filter { it.value >= settings.maxValuePerKey }
            .keys

    init {
        validateSettings(settings)
        if (settings.leaksEnabled) {
            doPeriodicJob()
        }
    }

    /**
     * Increments first and undoes the increment on overflow. Example: with maxSize 2 and a count
     * of 2, the count rises to 3, drops back to 2, and the call throws.
     */
    private fun increaseSizeOrThrow(key: Key): Int {
        val currentSettings = settings
        val next = innerSize.incrementAndGet()
        if (next > currentSettings.maxSize) {
            innerSize.decrementAndGet()
            throw MaxSizeExceededException(key.toString(), currentSettings.maxSize)
        }
        return next
    }

    /**
     * Drains now, then schedules itself one period later and records the future, so drains repeat
     * while leaks stay enabled. If leaks are disabled when the job runs, it cancels instead.
     */
    private fun doPeriodicJob(): Unit =
        settings.let { currentSettings ->
            if (!currentSettings.leaksEnabled) {
                cancelPeriodicJob()
                return
            }
            drainMap()
            if (currentSettings.leaksEnabled) {
                scheduler.schedule(currentSettings.leaksRate.period) { doPeriodicJob() }.also { updateSchedule(it) }
            } else {
                cancelPeriodicJob()
            }
        }

    @Synchronized
    private fun updateSchedule(future: ScheduledFuture<*>?) {
        periodicJobSchedule = future
    }

    @Synchronized
    private fun cancelPeriodicJob() {
        periodicJobSchedule?.let {
            if (!it.isDone) {
                try {
                    // Passing false lets a drain that is already running finish; a failure to
                    // cancel is logged rather than thrown.
                    it.cancel(false)
                } catch (ex: Exception) {
                    logger.warn(ex, CancelFailureMessage)
                }
            }
        }
        periodicJobSchedule = null
    }

    private fun drainMap(): Int {
        // leak the rate's permits from every key
        map.keys().toList().forEach {
            leak(it, settings.leaksRate.permits)
        }
        // the size of the map after leaking
        return innerSize.get()
    }

    private fun validateSettings(settings: Settings) {
        requirePositive(settings.maxSize, "maxSize")
        requirePositive(settings.maxValuePerKey, "maxValuePerKey")
        // Example: with a minRatePeriod of 1 second, a rate period of 500 ms is rejected.
        requireArgument(settings.leaksRate.period, message = "Leaking rate period should be greater or equal to $minRatePeriod") {
            it.toMillis() >= minRatePeriod.toMillis()
        }
    }

    /**
     * Supplies the key text for RateExceededException; MaxSizeExceededException uses toString
     * directly.
     */
    protected open fun keyToString(key: Key): String = "$key"

    data class Settings(
        val leaksEnabled: Boolean,
        val maxSize: Int,
        val leaksRate: Rate,
        val maxValuePerKey: Int
    )
}
