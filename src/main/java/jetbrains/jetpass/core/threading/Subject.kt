package jetbrains.jetpass.core.threading

/**
 * Side that notifies the subscribers of an Observable.
 */
interface Subject {
    /**
     * Calls every subscribed action whose handle has not been closed.
     */
    fun signal()
}
