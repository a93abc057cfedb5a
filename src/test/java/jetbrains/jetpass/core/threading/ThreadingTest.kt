/*
 * Tests the threading utilities: per-identifier locks that block only callers of the same id, a
 * thread factory that names its threads, and thread-local property delegates. A Signal clears the
 * delegates' values and notifies its subscribers until a subscription is closed. The lock tests
 * run contending lockers on a separate thread or executor and bound every wait, so a deadlock
 * fails the test instead of hanging it.
 */
package jetbrains.jetpass.core.threading

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThreadingTest {
    @Test
    fun `identifier locks keep other threads out of a locked id`() {
        val locks = IdentifierLocks()
        val executor = Executors.newSingleThreadExecutor(NamedThreadFactory("locks"))
        val lock = locks.lock("a")
        // A different id is not blocked by the held "a", so the single executor thread returns at
        // once.
        assertEquals(1, executor.submit<Int> { locks.lock("b") { 1 } }.get(5, TimeUnit.SECONDS))
        val same = executor.submit<Int> { locks.lock("a") { 2 } }
        // The same id blocks while the lock from locks.lock("a") is still open, so the future
        // times out.
        assertFailsWith<TimeoutException> { same.get(200, TimeUnit.MILLISECONDS) }
        lock.close()
        // Closing the handle releases "a", and the queued call then completes.
        assertEquals(2, same.get(5, TimeUnit.SECONDS))
        executor.shutdown()
    }

    @Test
    fun `cleanup on release does not hang while another thread waits for a held id`() {
        val locks = IdentifierLocks(gcRate = 1)
        // The owner is a daemon thread, so a deadlock leaves it alive for the isAlive check
        // instead of keeping the JVM running.
        val owner = thread(isDaemon = true) {
            val held = locks.lock("a")
            locks.lock("b")
            val waiter = thread(isDaemon = true) { locks.lock("a") { } }
            // The spin waits until the waiter is parked on "a", so that the release of "b" happens
            // while another thread waits for a held id.
            while (waiter.state != Thread.State.WAITING) Thread.sleep(1)
            locks.release("b")
            held.close()
            waiter.join()
        }
        owner.join(5000)
        assertFalse(owner.isAlive)
    }

    @Test
    fun `named thread factory names its threads`() {
        val thread = NamedThreadFactory("worker", daemonThreads = false).newThread { }
        // The names follow the pattern name-<number>-thread-<index>.
        assertTrue(thread.name.matches(Regex("worker-\\d+-thread-1")), thread.name)
        assertFalse(thread.isDaemon)
        assertTrue(NamedThreadFactory("daemon").newThread { }.isDaemon)
    }

    private class Holder(signal: Signal) {
        var name: String? by threadLocal<Holder, String?>(signal)
        var count: Int? by requiredThreadLocal<Holder, Int?>(initialValue = { 1 })
        val required: String by requiredThreadLocal<Holder, String>()
    }

    @Test
    fun `thread local properties hold a value per thread`() {
        val signal = Signal()
        val holder = Holder(signal)
        holder.name = "main"
        var seen: String? = "unread"
        // The value set on the main thread is invisible to another thread, which reads null.
        thread { seen = holder.name }.join()
        assertNull(seen)
        assertEquals("main", holder.name)
        // Signalling clears the value that the main thread set.
        signal.signal()
        assertNull(holder.name)

        assertEquals(1, holder.count)
        holder.count = 5
        assertEquals(5, holder.count)
        // Assigning null falls back to initialValue, so the next read gives 1 again.
        holder.count = null
        assertEquals(1, holder.count)
        // A required thread-local with no initialValue throws when it is read before being set.
        assertFailsWith<RuntimeException> { holder.required }
    }

    @Test
    fun `closed signal subscription is not called`() {
        val signal = Signal()
        var calls = 0
        val subscription = signal.subscribe { calls++ }
        signal.signal()
        subscription.close()
        signal.signal()
        assertEquals(1, calls)
    }
}
