/*
 * Defines each flag's on/off default per channel and its string key; the companion helpers map
 * keys back to flags and parse text values into booleans.
 */
package com.dralevo.aparte.core.flags

enum class FeatureFlag(
    val default: Boolean,
    val storeDefault: Boolean = default,
) {
    CALENDAR(default = true, storeDefault = false),
    VOICE_RECOGNITION(default = true, storeDefault = false),
    FOLDER_MEMORY(default = true, storeDefault = true),
    DODO_CHECKOUT(default = false, storeDefault = false),
    BETA(default = true, storeDefault = false),
    ;

    /**
     * CALENDAR gives "calendar_enabled", the exact form byKey matches.
     */
    val key: String get() = "${name.lowercase()}_enabled"

    fun defaultIn(channel: DistributionChannel): Boolean = when (channel) {
        DistributionChannel.DIRECT -> default
        DistributionChannel.STORE -> storeDefault
    }

    companion object {
        val KEYS: List<String> get() = entries.map { it.key }

        fun byKey(key: String): FeatureFlag? = entries.firstOrNull { it.key == key }

        /**
         * Ignores case and surrounding spaces; any other text, including null, yields null rather
         * than false.
         */
        fun parse(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
            "1", "true", "on", "yes" -> true
            "0", "false", "off", "no" -> false
            else -> null
        }
    }
}
