/*
 * Serialises work per string id, keeping one reentrant lock per id in a concurrent map and
 * creating it on demand. lock(id) returns a Closeable whose close calls release. Every release
 * advances a shared counter, and when the counter wraps to zero the map is swept under the write
 * side of gcLock. The sweep drops locks that are unlocked and have been idle longer than gcAge.
 * Taking a lock holds the read side, so a sweep cannot remove an entry between its lookup and its
 * locking.
 */
package jetbrains.jetpass.core.threading

import java.io.Closeable
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

import jetbrains.jetpass.core.time.minute

import mu.KLogger
import mu.KotlinLogging

class IdentifierLocks(
    private val gcRate: Int = 100,
    private val gcAge: Duration = 1.minute
) {
    private val locks = ConcurrentHashMap<String, TimestampedLock>()
    private val logger: KLogger = KotlinLogging.logger { }
    private var counter = AtomicInteger(1)
    private val gcLock = ReentrantReadWriteLock()

    fun lock(id: String): Closeable = gcLock.read {
        // putIfAbsent returns the lock already stored, or null when the new one was inserted, so
        // all callers for one id lock the same instance.
        val lock = TimestampedLock().let { locks.putIfAbsent(id, it) ?: it }
        lock.lock()
        Lock(id)
    }

    fun <T> lock(id: String, action: () -> T): T = lock(id).use { action() }

    fun release(id: String) {
        locks[id]?.unlock()
        // With gcRate 100 the counter starts at 1, so the 100th release wraps it to 0 and sweeps.
        // After that, a sweep happens every 101 releases.
        if (incrementCounter() == 0) {
            cleanLocks()
        }
    }

    private fun cleanLocks() {
        // Read locks held by this thread are released so the write lock can be taken, and restored afterwards
        val readLock = gcLock.readLock()
        // A thread that already holds the write lock reacquires it reentrantly, so none of its
        // read holds are dropped.
        val readHoldCount = if (gcLock.writeHoldCount != 0) 0 else gcLock.readHoldCount
        repeat(readHoldCount) {
            readLock.unlock()
        }
        val writeLock = gcLock.writeLock()
        // Waiting here could deadlock with a thread that holds the read lock in lock() while it
        // waits for an id this thread holds, so the cleanup is skipped until a later cycle.
        val locked = writeLock.tryLock()
        try {
            if (locked && locks.isNotEmpty()) {
                val locksBefore = locks.size
                val freeLockKeys = locks.keys().asSequence()
                    .filter { locks[it]?.let { !it.isLocked && it.isInactive() } ?: false }.toList()
                freeLockKeys.forEach { locks.remove(it) }
                if (freeLockKeys.isNotEmpty()) {
                    logger.debug(CleanLocksLogMessage(freeLockKeys, locksBefore))
                }
            }
        } finally {
            repeat(readHoldCount) {
                readLock.lock()
            }
            if (locked) {
                writeLock.unlock()
            }
        }
    }

    private fun TimestampedLock.isInactive(): Boolean = System.currentTimeMillis() - timestamp > gcAge.toMillis()

    private inner class Lock(val id: String) : Closeable {
        override fun close() {
            release(id)
        }
    }

    private class TimestampedLock : ReentrantLock() {
        var timestamp: Long = System.currentTimeMillis()
            private set

        override fun lock() {
            super.lock()
            // The timestamp is set only after the lock is acquired, so a lock that was just taken
            // never counts as idle.
            timestamp = System.currentTimeMillis()
        }
    }

    private fun incrementCounter(): Int {
        while (true) {
            val currentValue = counter.get()
            val newValue = if (currentValue >= gcRate) 0 else currentValue + 1
            if (counter.compareAndSet(currentValue, newValue)) {
                return newValue
            }
        }
    }
}
