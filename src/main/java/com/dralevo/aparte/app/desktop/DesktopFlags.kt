package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.flags.DistributionChannel
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags

/**
 * What the desktop build knows of its distribution: the channel it ships on, the local flag
 * overrides and what the channel allows.
 */
object DesktopFlags {
    /** The build ships through the store, so the store subscription decides access. */
    fun channel(): DistributionChannel = DistributionChannel.STORE

    /**
     * Every channel uses the flags built by [remote], which start from [channel]'s defaults and
     * let a local override outrank them.
     */
    fun featureFlags(channel: DistributionChannel, remote: () -> FeatureFlags): FeatureFlags = remote()

    /** Local flag values, from the JVM properties `aparte.<flag key>`, e.g. `-Daparte.calendar_enabled=false`. */
    fun overrides(): Map<String, String> =
        FeatureFlag.KEYS.mapNotNull { key -> System.getProperty("aparte.$key")?.let { key to it } }.toMap()

    /** Links to a provider's billing page are shown outside the store build only. */
    fun balance(): Boolean = channel() != DistributionChannel.STORE
}
