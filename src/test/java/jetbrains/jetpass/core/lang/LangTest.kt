/*
 * Pins down the behaviour of the lang helpers: Try and Either results, compose closing resources
 * in order, null-skipping collection helpers, bean-style name stripping from method references,
 * and the exact messages of the precondition checks.
 */
package jetbrains.jetpass.core.lang

import java.io.Closeable
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LangTest {
    /**
     * The name and value of this property feed the message that requireProp builds.
     */
    private val limit = 0

    @Test
    fun `try keeps a result or the exception`() {
        assertEquals(Try.Success(1), Try.compute { 1 })
        val failure = Try.compute { throw IOException("boom") }
        assertFailsWith<IOException> { failure.get() }
    }

    @Test
    fun `either folds to its side`() {
        val success = Either.Success(2)
        val failure = Either.Failure("bad")
        assertEquals("2", success.fold({ "$it" }, { "$it" }))
        assertEquals("bad!", failure.fold({ "$it" }, { "$it!" }))
        assertEquals(2, success.unfoldOrThrow { IllegalStateException("$it") })
        assertFailsWith<IllegalStateException> { failure.unfoldOrThrow { IllegalStateException(it) } }
    }

    @Test
    fun `compose closes its resources in order`() {
        val closed = mutableListOf<Int>()
        fun resource(id: Int, fails: Boolean = false) = Closeable {
            closed += id
            if (fails) throw IOException("$id")
        }
        // Resources close in argument order, so the log reads 1, 2.
        compose(resource(1), resource(2)).close()
        assertEquals(listOf(1, 2), closed)
        closed.clear()
        // Without safe, the first close that throws stops the chain, so resource 2 is never
        // closed.
        assertFailsWith<IOException> { compose(resource(1, fails = true), resource(2)).close() }
        assertEquals(listOf(1), closed)
        closed.clear()
        // With safe = true, a throwing close is not propagated and the later resources still
        // close.
        compose(resource(1, fails = true), resource(2), safe = true).close()
        assertEquals(listOf(1, 2), closed)
    }

    @Test
    fun `collection helpers`() {
        assertEquals(listOf(1, 2, 3), joinNotNull(listOf(1), null, listOf(2, 3)).toList())
        assertEquals(listOf(listOf(1, 2), listOf(3, 4), listOf(5)), (1..5).asSequence().chunked(2).toList())
        val items: Iterable<String?> = listOf(null, "a")
        // The declared type is Iterable, which has no member contains, so this call resolves to
        // this package's own contains extension. As asserted, that extension reports false for
        // null even though the list holds one.
        assertFalse(items.contains(null))
        assertTrue(items.contains("a"))
    }

    @Suppress("unused")
    private class Bean {
        fun getURLPath() = ""
        fun isActive() = true
        fun getURL() = ""
        fun getID() = ""
    }

    @Test
    fun `stripped names lowercase the leading abbreviation`() {
        // The whole leading capital run except its last letter is lowercased. For example,
        // getURLPath strips to URLPath and becomes urlPath. When the run fills the name, as in
        // getURL or getID, every letter is lowercased.
        assertEquals("urlPath", Bean::getURLPath.getStrippedName())
        assertEquals("active", Bean::isActive.getStrippedName())
        assertEquals("url", Bean::class.java.getMethod("getURL").getStrippedName())
        assertEquals("id", Bean::getID.getStrippedName())
    }

    @Test
    fun `preconditions name the argument`() {
        // The default message has the form "Argument <name> has illegal value [<value>]".
        val default = assertFailsWith<IllegalArgumentException> { requireArgument(-1, "count") { it >= 0 } }
        assertEquals("Argument count has illegal value [-1]", default.message)
        val given = assertFailsWith<IllegalArgumentException> { requireArgument(-1, message = "negative") { it >= 0 } }
        assertEquals("negative", given.message)
        val prop = assertFailsWith<IllegalArgumentException> { requireProp(::limit) { it > 0 } }
        assertEquals("Argument limit has illegal value [0]", prop.message)

        requirePositive(0.9)
        requirePositiveOrZero(0)
        // This value exceeds Int.MAX_VALUE, so the Long overload is the one under test.
        requirePositiveOrZero(2_160_000_000L)
        val zero = assertFailsWith<IllegalArgumentException> { requirePositive(0, "amount") }
        assertEquals("Argument amount should be positive", zero.message)
    }
}
