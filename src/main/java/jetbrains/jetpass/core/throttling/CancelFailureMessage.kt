package jetbrains.jetpass.core.throttling

// Log message supplier used when the periodic cooldown job can't be cancelled
internal val CancelFailureMessage = { "Failed to cancel the periodic cooldown job" }
