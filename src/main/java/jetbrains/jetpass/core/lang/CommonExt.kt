/*
 * Closes several resources as one, optionally swallowing each close error, and offers an unchecked
 * cast.
 */
package jetbrains.jetpass.core.lang

import java.io.Closeable

fun compose(vararg resources: Closeable, safe: Boolean = false): Closeable = object : Closeable {
    override fun close() = resources.forEach {
        try {
            it.close()
        } catch (ex: Exception) {
            if (!safe) throw ex
        }
    }
}

fun <T> Any?.asInstanceOf(): T = this as T
