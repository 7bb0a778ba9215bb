/*
 * Turns setting values into short text: numbers gain a unit suffix (for example, minutes(5) gives
 * "5m"), and enums give their lowercase name.
 */
package com.dralevo.aparte.feature.settings

import java.util.Locale

object SettingValues {
    fun seconds(value: Int): String = "${value}s"
    fun minutes(value: Int): String = "${value}m"
    fun percent(value: Int): String = "${value}pct"
    fun count(value: Int): String = value.toString()

    /**
     * Locale.ROOT keeps the lowercasing the same on every system locale.
     */
    fun of(value: Enum<*>): String = value.name.lowercase(Locale.ROOT)

    const val DEFAULT = "default"
    const val ALL = "all"
}
