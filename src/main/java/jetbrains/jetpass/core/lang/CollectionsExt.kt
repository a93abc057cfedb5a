/*
 * Small collection helpers: flatten several iterables that may be null, cut a sequence lazily into
 * fixed-size lists, and a contains that treats null as absent.
 */
package jetbrains.jetpass.core.lang

import kotlin.collections.contains as iterableContains

fun <T> joinNotNull(vararg iterables: Iterable<T>?): Iterable<T> = iterables.filterNotNull().flatten()

fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> {
    // Taken once here, so every iterator() of the result drains the same source, and a second pass
    // resumes where the first stopped.
    val iterator: Iterator<T> = this.iterator()

    return object : Sequence<List<T>> {
        override fun iterator(): Iterator<List<T>> {
            return object : AbstractIterator<List<T>>() {
                override fun computeNext() {
                    val next: MutableList<T> = ArrayList(size)
                    // Five items with size 2 give [a, b], [c, d], [e]; a size of zero or less
                    // yields no chunks.
                    while (iterator.hasNext() && next.size < size) {
                        next.add(iterator.next())
                    }
                    if (next.isEmpty()) {
                        done()
                    } else {
                        setNext(next)
                    }
                }
            }
        }
    }
}

fun <T> Iterable<T>.contains(item: T?): Boolean {
    // A null item is never reported as contained.
    return item != null && this.iterableContains(item)
}
