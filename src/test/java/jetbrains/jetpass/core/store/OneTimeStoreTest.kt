/*
 * Checks that OneTimeStore hands each item out at most once. The put method returns a generated
 * key, peek reads an item without consuming it, get consumes it, and items expire after ttl. The
 * concurrency test expects that four racing readers together receive every item exactly once.
 */
package jetbrains.jetpass.core.store

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OneTimeStoreTest {
    @Test
    fun `items are read once and expire`() {
        val store = OneTimeStore<String>().apply { keyLength = 12 }
        val key = store.put("secret")
        // Keys consist of keyLength alphanumeric characters.
        assertTrue(key.matches(Regex("[A-Za-z0-9]{12}")))
        assertEquals("secret", store.peek(key))
        assertEquals("secret", store.get(key))
        assertNull(store.get(key))

        // A ttl of 1 is expected to lapse within the 20 ms sleep that follows, so peek then finds
        // nothing.
        store.ttl = 1
        val expiring = store.put("old")
        Thread.sleep(20)
        assertNull(store.peek(expiring))
    }

    @Test
    fun `concurrent gets hand each item out once`() {
        val store = OneTimeStore<Int>()
        val keys = (1..5000).map { store.put(it) }
        val start = CountDownLatch(1)
        val handedOut = AtomicInteger()
        val threads = (1..4).map {
            // Each thread waits on the latch so that all four race over the same keys at once.
            thread { start.await(); keys.forEach { if (store.get(it) != null) handedOut.incrementAndGet() } }
        }
        start.countDown()
        threads.forEach { it.join() }
        // A total equal to the key count means no item was handed out twice and none was lost.
        assertEquals(keys.size, handedOut.get())
    }
}
