package jetbrains.jetpass.core.store

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OneTimeStoreTest {
    @Test
    fun `items are read once and expire`() {
        val store = OneTimeStore<String>().apply { keyLength = 12 }
        val key = store.put("secret")
        assertTrue(key.matches(Regex("[A-Za-z0-9]{12}")))
        assertEquals("secret", store.peek(key))
        assertEquals("secret", store.get(key))
        assertNull(store.get(key))

        store.ttl = 1
        val expiring = store.put("old")
        Thread.sleep(20)
        assertNull(store.peek(expiring))
    }
}
