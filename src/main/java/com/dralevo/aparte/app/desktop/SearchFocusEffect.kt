/*
 * Moves keyboard focus to the search field when the window's search request counter has gone past
 * the last value handled.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Focuses the search field once for each new search request, unless the layout
 * is collapsed.
 *
 * Waits one frame before requesting focus. A failed request is ignored, and the
 * request is still marked as handled.
 */
internal suspend fun searchFocusEffect(
    collapsed: Boolean,
    window: MainWindowState,
    searchHandled: MutableState<Int>,
    searchFocus: FocusRequester,
) {
    // Collapsed returns without updating the handled value, so a pending request is acted on once
    // the layout expands. Equal counters mean there is no new request.
    if (collapsed || window.searchRequests == searchHandled.value) return
    withFrameNanos { /* wait one frame */ }
    try {
        searchFocus.requestFocus()
    } catch (e: Throwable) {
        // Focus is best-effort; the request counts as handled either way.
    }
    // The counter is copied, not incremented, so several requests are served by one focus: for
    // example, 5 requested against 2 handled becomes 5.
    searchHandled.value = window.searchRequests
}
