/*
 * Runs a command once, after the given delay, on a single-thread scheduled executor; despite the
 * parameter name, nothing repeats.
 */
package jetbrains.jetpass.core.throttling

import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class StandardScheduler(private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)) :
        Scheduler {

    override fun schedule(period: Duration, command: () -> Unit): ScheduledFuture<*> {
        // Sub-millisecond parts of the duration are truncated.
        return scheduler.schedule(command, period.toMillis(), TimeUnit.MILLISECONDS)
    }

}
