/*
 * Keeps a set of keys in a concurrent map whose values are always true. It offers membership
 * tests, snapshot iteration, and mutations that are retried on ConcurrentModificationException.
 */
package jetbrains.jetpass.core.throttling

import java.util.ConcurrentModificationException
import java.util.concurrent.ConcurrentHashMap

open class KeysConcurrentMap<Key>: KeysContainer<Key>, Iterable<Key> {
    private val keys = ConcurrentHashMap<Key, Boolean>()

    override fun contains(key: Key) =
        keys.containsKey(key)

    /**
     * The iterator runs over a copied list, so changes made during iteration are not seen.
     */
    override fun iterator() =
        keys.keys().toList().iterator()

    /**
     * Returns true only if the key was newly added; remove returns true only if the key was
     * present.
     */
    fun put(key: Key) = withRetry {
        keys.put(key, true) == null
    }

    fun remove(key: Key) = withRetry {
        keys.remove(key) != null
    }

    fun clear() = withRetry {
        keys.clear()
    }

    // retries the action up to 3 times on ConcurrentModificationException
    private fun <T> withRetry(action: () -> T): T {
        val times = 3
        repeat(times) { i ->
            try {
                return action()
            } catch (ex: ConcurrentModificationException) {
                if (i == times - 1) {
                    throw ex
                }
            }
        }
        // Reached only if repeat ends without returning or throwing, which the rethrow on the last
        // attempt prevents.
        throw RuntimeException("Can't reach this!")
    }
}
