/*
 * Throttles actions per key by pouring into the key's leaky bucket before each action and leaking
 * it back only if the action marked its session successful, so only failed attempts stay counted.
 * A disabled limiter, a null key, a whitelisted key or a verified captcha skips the bucket map
 * entirely. Settings changes reach the bucket map's leak switch before being stored.
 */
package jetbrains.jetpass.core.throttling

open class RateLimiter<Key, KeyMap : LeakyBucketMap<Key>, WhiteList : KeysContainer<in Key>>(
        settings: Settings = Settings(false),
        protected val keyMap: KeyMap,
        protected val whiteList: WhiteList
) {
    var settings = settings
        private set

    /**
     * @param isCaptchaVerified captcha validation is enough to bypass RateLimiter
     */
    fun <T> execute(keyFactory: () -> Key?, isCaptchaVerified: Boolean, action: (LimiterSession) -> T): T {
        // When disabled, keyFactory is never invoked.
        val key = if (settings.enabled)
            keyFactory()
        else
            null

        val session = LimiterSession()
        if (key == null || key in whiteList || isCaptchaVerified) {
            return action(session)
        } else {
            // The pour comes before the action, so an action that throws leaves its failure
            // counted.
            incFailures(key)
            val result = action(session)
            if (session.success) {
                decFailures(key)
            }
            return result
        }
    }

    fun <T> execute(key: Key?, isCaptchaVerified: Boolean, action: (LimiterSession) -> T): T {
        return execute({ key }, isCaptchaVerified, action)
    }

    fun updateSettings(transform: (Settings) -> Settings) {
        val newSettings = transform(settings)
        // Equal settings return early and leave the bucket map untouched.
        if (newSettings == settings) return

        keyMap.updateSettings {
            copy(leaksEnabled = newSettings.enabled)
        }
        settings = newSettings
    }

    private fun incFailures(key: Key) {
        keyMap.pour(key)
    }

    private fun decFailures(key: Key) {
        keyMap.leak(key)
    }

    class LimiterSession {
        var success: Boolean = false
            private set

        /**
         * The action calls this to mark success, and execute then leaks the earlier pour back.
         */
        fun dontLimit() {
            success = true
        }
    }

    data class Settings(val enabled: Boolean)
}
