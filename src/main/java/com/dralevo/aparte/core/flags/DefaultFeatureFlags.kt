/*
 * Reports each flag's plain default and ignores storeDefault, so its answer never changes.
 */
package com.dralevo.aparte.core.flags

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object DefaultFeatureFlags : FeatureFlags {

    override fun enabled(flag: FeatureFlag): Boolean = flag.default

    /**
     * Emits once, then completes.
     */
    override fun observe(flag: FeatureFlag): Flow<Boolean> = flowOf(flag.default)
}
