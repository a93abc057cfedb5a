/*
 * Delegated property backed by a ThreadLocal, so each thread sees its own value. The builders take
 * the host class name from the reified type R. When an Observable is given, each signal clears the
 * value of the thread that signals.
 */
package jetbrains.jetpass.core.threading

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThreadLocalProperty<R, T>(
    val hostClassName: String?,
    removeObservable: Observable?,
    initialValue: (() -> T)?
) : ReadWriteProperty<R, T> {
    private val prop = initialValue?.let {
        object : ThreadLocal<T>() {
            override fun initialValue(): T = initialValue.invoke()
        }
    } ?: ThreadLocal()

    init {
        removeObservable?.subscribe { prop.remove() }
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T =
        prop.get()
            ?: if (property.returnType.isMarkedNullable) null as T
            else throw RuntimeException("Thread local value ${hostClassName}#${property.name} is null in the ${Thread.currentThread()} thread")

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        // Assigning null removes the entry, so the next read falls back to initialValue if one was
        // given.
        if (value == null) {
            prop.remove()
        } else {
            prop.set(value)
        }
    }

}

inline fun <reified R, T> threadLocal(removeObservable: Observable? = null) =
    ThreadLocalProperty<R, T>(R::class.simpleName, removeObservable, initialValue = null)

inline fun <reified R, T> requiredThreadLocal(
    removeObservable: Observable? = null,
    noinline initialValue: (() -> T)? = null
) =
    ThreadLocalProperty<R, T>(R::class.simpleName, removeObservable, initialValue)
