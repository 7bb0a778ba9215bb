/*
 * Contract for reading a flag now or as a stream of values.
 */
package com.dralevo.aparte.core.flags

import kotlinx.coroutines.flow.Flow

interface FeatureFlags {
    fun enabled(flag: FeatureFlag): Boolean
    fun observe(flag: FeatureFlag): Flow<Boolean>
}
