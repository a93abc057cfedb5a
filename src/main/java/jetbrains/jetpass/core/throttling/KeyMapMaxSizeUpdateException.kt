/*
 * Thrown when a proposed key-map maxSize is smaller than the map's current size.
 */
package jetbrains.jetpass.core.throttling

class KeyMapMaxSizeUpdateException(val proposedSize: Int, val currentSize: Int) :
    RateLimiterException("Specified maxSize [$proposedSize] should be greater or equal to the current size [$currentSize] of the map")
