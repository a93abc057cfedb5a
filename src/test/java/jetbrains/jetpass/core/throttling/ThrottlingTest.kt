/*
 * Tests RateLimiter and LeakyBucketMap. Each counted call pours 1 into its key's bucket, and the
 * call that would overflow maxValuePerKey throws RateExceededException. Pour and leak move a key's
 * count within 0..maxValuePerKey, and the map refuses new keys past maxSize as well as settings
 * updates that break its limits. Enabling the limiter switches on the map's leaks, and scheduled
 * leaks later lower the counts.
 */
package jetbrains.jetpass.core.throttling

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import jetbrains.jetpass.core.time.hour
import jetbrains.jetpass.core.time.millis
import jetbrains.jetpass.core.time.per

class ThrottlingTest {
    /**
     * The positional settings are leaksEnabled false, maxSize, a leak rate of 1 per hour, and
     * maxValuePerKey.
     */
    private fun keyMap(maxValuePerKey: Int, maxSize: Int = 10) =
        LeakyBucketMap<String>(LeakyBucketMap.Settings(false, maxSize, 1 per 1.hour, maxValuePerKey))

    @Test
    fun `rate limiter counts failures per key`() {
        val keyMap = keyMap(maxValuePerKey = 2)
        val whiteList = KeysConcurrentMap<String>().apply { put("admin") }
        val limiter = RateLimiter(RateLimiter.Settings(false), keyMap, whiteList)
        limiter.execute("alice", isCaptchaVerified = false) { }
        // A disabled limiter runs the block without pouring anything.
        assertEquals(0, keyMap.get("alice"))

        limiter.updateSettings { it.copy(enabled = true) }
        assertTrue(keyMap.settings.leaksEnabled)
        repeat(2) { limiter.execute("alice", isCaptchaVerified = false) { } }
        // The third pour would exceed the limit of 2, so it throws and the count stays at 2.
        assertFailsWith<RateExceededException> { limiter.execute("alice", isCaptchaVerified = false) { } }
        assertEquals(2, keyMap.get("alice"))

        // A whitelisted key, a captcha-verified call, a null key and a call whose block invokes
        // dontLimit are all exempt from counting.
        limiter.execute("admin", isCaptchaVerified = false) { }
        limiter.execute("bob", isCaptchaVerified = true) { }
        limiter.execute(null as String?, isCaptchaVerified = false) { }
        assertEquals("done", limiter.execute("carol", isCaptchaVerified = false) { it.dontLimit(); "done" })
        assertEquals(setOf("alice"), keyMap.fullBuckets)
        // The size of 1 confirms that none of the exempt calls created a bucket.
        assertEquals(1, keyMap.size)

        limiter.updateSettings { it.copy(enabled = false) }
        assertFalse(keyMap.settings.leaksEnabled)
    }

    @Test
    fun `leaky bucket map keeps counts within its limits`() {
        val map = keyMap(maxValuePerKey = 3, maxSize = 2)
        // The pour method returns the key's new count.
        assertEquals(3, map.pour("a", 3))
        assertFailsWith<RateExceededException> { map.pour("a") }
        assertEquals(1, map.pour("b"))
        // The map already holds two keys, so a third new key exceeds maxSize.
        assertFailsWith<MaxSizeExceededException> { map.pour("c") }
        // Shrinking maxSize below the number of keys currently held is refused.
        assertFailsWith<KeyMapMaxSizeUpdateException> { map.updateSettings { copy(maxSize = 1) } }
        assertFailsWith<IllegalArgumentException> { map.updateSettings { copy(maxSize = 0) } }
        // A leak rate of 1 per 10 ms is refused.
        assertFailsWith<IllegalArgumentException> { map.updateSettings { copy(leaksRate = 1 per 10.millis) } }

        assertEquals(2, map.leak("a"))
        // Leaking more than the bucket holds floors the count at 0.
        assertEquals(0, map.leak("b", 5))
        assertEquals(0, map.get("b"))
        // The bucket of "b" emptied and left the map, so "c" now fits.
        assertEquals(1, map.size)
        assertEquals(1, map.pour("c"))
    }

    @Test
    fun `scheduled leaks lower the counts`() {
        val settings = LeakyBucketMap.Settings(true, 10, 2 per 100.millis, 10)
        // The rate of 2 per 100 ms equals the minRatePeriod given here, so it is accepted.
        val map = LeakyBucketMap<String>(settings, StandardScheduler(), minRatePeriod = 100.millis)
        map.pour("a", 10)
        assertTrue(map.cooldownDelay in 0..100)
        val deadline = System.currentTimeMillis() + 5000
        // The loop polls for up to 5 seconds until a scheduled leak lowers the full bucket.
        while (map.get("a") == 10 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        assertTrue(map.get("a") < 10)
        // Disabling leaks stops further scheduled work after the test.
        map.updateSettings { copy(leaksEnabled = false) }
    }

    @Test
    fun `keys concurrent map holds a set of keys`() {
        val keys = KeysConcurrentMap<String>()
        assertTrue(keys.put("a"))
        assertFalse(keys.put("a"))
        keys.put("b")
        assertTrue("a" in keys)
        assertEquals(setOf("a", "b"), keys.toSet())
        assertTrue(keys.remove("a"))
        assertFalse(keys.remove("a"))
        assertFalse("a" in keys)
        keys.clear()
        assertEquals(emptyList(), keys.toList())
    }
}
