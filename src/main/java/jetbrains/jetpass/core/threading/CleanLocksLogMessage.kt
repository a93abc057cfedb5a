/*
 * Builds a log line about inactive locks that were removed, and builds it only when invoked.
 */
package jetbrains.jetpass.core.threading

internal class CleanLocksLogMessage(
    private val freeLockKeys: List<*>,
    private val locksBefore: Int
): () -> String {

    override fun invoke() =
        "${freeLockKeys.size} out of $locksBefore locks were removed because they are inactive"
}
