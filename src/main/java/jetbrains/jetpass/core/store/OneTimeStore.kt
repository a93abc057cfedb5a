/*
 * Holds items under random keys for a limited time so that each item can be claimed once. put
 * first purges expired entries, then stores the item with an absolute expiry and returns a new
 * key. get removes and returns the item, while peek returns it and leaves it in place.
 */
package jetbrains.jetpass.core.store

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import org.apache.commons.lang.RandomStringUtils

open class OneTimeStore<D : Any> {
    private val store = ConcurrentHashMap<String, ItemContainer<D>>()
    var ttl: Long = TIME_TO_LIVE   // 10 minutes
    var keyLength: Int = KEY_LENGTH

    fun put(item: D): String {
        clean()
        return generateAndPut(item)
    }

    fun get(key: String): D? {
        return find(key, remove = true)
    }

    fun peek(key: String): D? {
        return find(key, remove = false)
    }

    /**
     * An expired entry is removed as soon as it is found and reported as null, whatever the remove
     * flag.
     */
    private fun find(key: String, remove: Boolean): D? {
        return store[key]?.let {
            if (it.isExpired) {
                store.remove(key)
                return null
            }
            // Only the caller whose remove takes the entry gets the item.
            if (remove && !store.remove(key, it)) {
                return null
            }
            return it.item
        }
    }

    /**
     * The expiry is fixed at put time: with ttl 600000 and a current time T, the entry expires
     * after T+600000. Each key is keyLength letters and digits drawn from the shared SecureRandom.
     * putIfAbsent never overwrites a live key, and the method throws after MAX_RETRIES collisions.
     */
    private fun generateAndPut(item: D): String {
        val expiration = System.currentTimeMillis() + ttl
        var i = 1
        while (i <= MAX_RETRIES) {
            val key = RandomStringUtils.random(keyLength, 0, 0, true, true, null, random)
            if (store.putIfAbsent(key, ItemContainer(item, expiration)) == null) {
                return key
            }
            i++
        }
        throw RuntimeException("Failed to generate unique key after $MAX_RETRIES retries")
    }

    /**
     * Removing through the values iterator deletes the whole mapping from the map.
     */
    private fun clean() {
        store.values.iterator().let {
            while (it.hasNext()) {
                val container = it.next()
                if (container.isExpired) {
                    it.remove()
                }
            }
        }
    }

    private class ItemContainer<out D>(val item: D, val expiration: Long) {
        /**
         * The comparison is strict, so an entry still counts as valid at exactly its expiration
         * millisecond.
         */
        val isExpired: Boolean
            get() = System.currentTimeMillis() > expiration
    }

    companion object {
        val MAX_RETRIES      = 10
        val TIME_TO_LIVE     = 600_000L
        val KEY_LENGTH       = 8
        private val random = SecureRandom()
    }
}
