package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Follow-the-newest state for a transcript list whose newest item is at index 0.
 *
 * [pinned] means "reading the newest"; it is updated from the scroll position after every scroll
 * and set again by [returnToNewest].
 */
@Stable
class Following(val list: LazyListState) {
    var pinned by mutableStateOf(true)

    /**
     * After each scroll, the list counts as pinned when it can no longer scroll backward.
     */
    val connection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Newest is index 0, so being unable to scroll backward means the newest item is in
            // view.
            pinned = !list.canScrollBackward
            // Returning zero consumes nothing; the connection only observes scrolling.
            return Offset.Zero
        }
    }

    /** "Back to live": pins and scrolls to the newest item, animated or not. */
    suspend fun returnToNewest(animated: Boolean = false) {
        // Set before the suspending scroll, so pinned is already true while it runs.
        pinned = true
        if (animated) list.animateScrollToItem(0) else list.scrollToItem(0)
    }
}
