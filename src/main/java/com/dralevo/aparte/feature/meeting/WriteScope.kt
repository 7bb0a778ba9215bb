package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope

/**
 * Scope for writes, provided from outside the composition. When none is provided,
 * [rememberWriteScope] falls back to a [rememberCoroutineScope], which is cancelled
 * when it leaves the composition.
 */
val LocalWriteScope: ProvidableCompositionLocal<CoroutineScope?> = staticCompositionLocalOf<CoroutineScope?> { null }

@Composable
fun rememberWriteScope(): CoroutineScope {
    // Called even when a scope is provided, so the composable's remembered calls stay the same
    // whichever branch is returned.
    val fallback = rememberCoroutineScope()
    return LocalWriteScope.current ?: fallback
}
