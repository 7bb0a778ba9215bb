package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction

/**
 * Writability for the current account. Defaults to fully writable.
 */
val LocalWriteAccess: ProvidableCompositionLocal<WriteAccess> = staticCompositionLocalOf<WriteAccess> { AlwaysWritable }

/** Renders the in-place locked state for a [WriteAction] when access is RO; supplied by the app. */
val LocalReadOnlyNotice: ProvidableCompositionLocal<(@Composable (WriteAction, Modifier) -> Unit)?> =
    staticCompositionLocalOf<(@Composable (WriteAction, Modifier) -> Unit)?> { null }

/** Whether the current account can write — collected as reactive UI state. */
@Composable
fun writable(): Boolean = LocalWriteAccess.current.writable.collectAsState().value

/**
 * Gates a write affordance: renders [content] when writable, otherwise the in-place locked notice
 * ([content] is rendered if no notice is provided). The locked state *replaces* the control rather
 * than rendering it disabled.
 */
@Composable
fun WhenWritable(action: WriteAction, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val notice = LocalReadOnlyNotice.current
    // writable() collects state, so a change in access recomposes here. Both checks must hold:
    // with no notice supplied, a read-only account still sees the normal control.
    if (!writable() && notice != null) {
        // The notice gets the caller's modifier, so it takes the control's place in the layout.
        notice(action, modifier)
    } else {
        // Reached when writable, or when read-only with no notice provided.
        content()
    }
}
