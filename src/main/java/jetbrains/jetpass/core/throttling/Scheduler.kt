package jetbrains.jetpass.core.throttling

import java.time.Duration
import java.util.concurrent.ScheduledFuture

/**
 * Runs the command once after the given period.
 */
interface Scheduler {
    /**
     * The returned future lets a caller cancel the command before it runs.
     */
    fun schedule(period: Duration, command: () -> Unit): ScheduledFuture<*>
}
