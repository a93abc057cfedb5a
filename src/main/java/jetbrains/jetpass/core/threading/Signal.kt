/*
 * Keeps a list of callbacks. signal runs them in subscription order, and closing a handle returned
 * by subscribe removes one occurrence of that callback.
 */
package jetbrains.jetpass.core.threading

class Signal : Observable, Subject {
    private val subscribes = mutableListOf<() -> Unit>()

    override fun subscribe(action: () -> Unit): AutoCloseable {
        subscribes += action
        return object : AutoCloseable {
            override fun close() {
                subscribes -= action
            }
        }
    }

    override fun signal() {
        subscribes.forEach { it.invoke() }
    }
}
