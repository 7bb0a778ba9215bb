package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.flags.DistributionChannel
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.flags.FixedFeatureFlags

/**
 * What the desktop build knows of its distribution: the channel it ships on, the local flag
 * overrides and what the channel allows.
 */
object DesktopFlags {
    /** The build ships through the store, so the store subscription decides access. */
    fun channel(): DistributionChannel = DistributionChannel.STORE

    /**
     * The store build keeps the flags fixed at its channel's defaults; other channels use the
     * flags built by [remote].
     */
    fun featureFlags(channel: DistributionChannel, remote: () -> FeatureFlags): FeatureFlags =
        if (channel == DistributionChannel.STORE) FixedFeatureFlags(channel) else remote()

    /** Local flag values, from the JVM properties `aparte.<flag key>`, e.g. `-Daparte.calendar_enabled=false`. */
    fun overrides(): Map<String, String> =
        FeatureFlag.KEYS.mapNotNull { key -> System.getProperty("aparte.$key")?.let { key to it } }.toMap()

    /** Links to a provider's billing page are shown outside the store build only. */
    fun balance(): Boolean = channel() != DistributionChannel.STORE
}
