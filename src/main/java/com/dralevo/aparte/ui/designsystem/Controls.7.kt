package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** Gap between the trigger and the menu. */
private val MenuGap = 0.dp
/** How far a sub-menu is offset against its parent row. */
private val SubmenuOverlap = 0.dp

/**
 * A menu anchored under its trigger. It requests focus when it opens.
 */
@Composable
fun ActionMenu(open: Boolean, items: List<MenuItem>, onDismiss: () -> Unit, alignEnd: Boolean = false) {
    // Returning early leaves composition, so the remembered menu state below is dropped and every
    // reopen starts fresh.
    if (!open) return
    val gap = with(LocalDensity.current) { MenuGap.roundToPx() }
    val anchor = remember(gap, alignEnd) { BelowAnchor(gap, alignEnd) }
    // Menu state, reset whenever the items change.
    val highlighted: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val expanded: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val inner: MutableState<Int> = remember(items) { mutableStateOf(-1) }
    val focus = remember { FocusRequester() }
    // Runs once each time the menu opens; a failed focus request is swallowed so the menu still
    // shows.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val analytics = LocalAnalytics.current
    val screen = LocalScreen.current
    // Keyed on its captured values so a new onDismiss, screen or analytics is never called through
    // a stale lambda.
    val pick = remember(onDismiss, screen, analytics) { { item: MenuItem -> pickItem(onDismiss, screen, analytics, item) } }
    // Keying on the state holders rebuilds this when items change, since those holders are
    // recreated then.
    val choose = remember(items, pick, highlighted, expanded) { { i: Int -> highlightItem(items, pick, highlighted, expanded, i) } }
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        actionMenuContent(items, highlighted, expanded, inner, choose, focus, pick, onDismiss)
    }
}

/** A sub-menu opening beside its parent row. */
@Composable
private fun Submenu(items: List<MenuItem>, highlighted: Int, onHover: (Int) -> Unit, onPick: (MenuItem) -> Unit) {
    val gap = with(LocalDensity.current) { SubmenuOverlap.roundToPx() }
    val anchor = remember(gap) { BesideAnchor(gap) }
    // Not focusable, so the parent menu keeps key focus while the sub-menu is open.
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = null, // the parent menu owns dismissal
        properties = PopupProperties(focusable = false),
    ) {
        submenuContent(items, highlighted, onHover, onPick)
    }
}
