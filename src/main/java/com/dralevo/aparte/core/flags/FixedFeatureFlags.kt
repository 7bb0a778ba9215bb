/*
 * Answers each flag with its default for the channel given to the constructor, e.g. CALENDAR is
 * false under STORE.
 */
package com.dralevo.aparte.core.flags

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class FixedFeatureFlags(private val channel: DistributionChannel) : FeatureFlags {

    override fun enabled(flag: FeatureFlag): Boolean = flag.defaultIn(channel)

    override fun observe(flag: FeatureFlag): Flow<Boolean> = flowOf(flag.defaultIn(channel))
}
