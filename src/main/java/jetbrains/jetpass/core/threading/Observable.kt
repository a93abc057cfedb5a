package jetbrains.jetpass.core.threading

/**
 * Source of notifications; closing the returned handle stops further calls of the action.
 */
interface Observable {
    /**
     * The action runs on each notification until its returned handle is closed.
     */
    fun subscribe(action: () -> Unit): AutoCloseable
}
