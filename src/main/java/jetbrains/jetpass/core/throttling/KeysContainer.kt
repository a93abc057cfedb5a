/*
 * Declares membership testing, so implementations work with the in operator.
 */
package jetbrains.jetpass.core.throttling

interface KeysContainer<Key> {
    operator fun contains(key: Key): Boolean
}
