package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Window-scoped notice slot. Null where no window provides one, in which case
// WindowNotice shows nothing.
val LocalWindowNotice = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

@Composable
fun WindowNotice() {
    // Renders whatever the enclosing window provided, here at the caller's position. Being static,
    // changing the provided value recomposes the whole provided subtree.
    LocalWindowNotice.current?.invoke()
}
