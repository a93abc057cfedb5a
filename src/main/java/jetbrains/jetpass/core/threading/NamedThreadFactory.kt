/*
 * Wraps another ThreadFactory and changes each thread it makes: "pool" in the thread's name
 * becomes poolName, and the daemon flag is set. The secondary constructor uses daemon threads from
 * Executors.defaultThreadFactory.
 */
package jetbrains.jetpass.core.threading

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class NamedThreadFactory(
    val poolName: String,
    val daemonThreads: Boolean,
    val delegate: ThreadFactory
) : ThreadFactory {
    constructor(threadName: String, daemonThreads: Boolean = true) :
            this(threadName, daemonThreads, Executors.defaultThreadFactory())

    override fun newThread(r: Runnable): Thread = delegate.newThread(r).apply {
        name = name.replace("pool", poolName)
        isDaemon = daemonThreads
    }
}
