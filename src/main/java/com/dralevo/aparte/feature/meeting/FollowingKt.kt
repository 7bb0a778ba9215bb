package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * When [newest] changes to a value not seen before and the list is pinned, scrolls back to the
 * first item.
 */
@Composable
fun rememberFollowing(list: LazyListState, newest: Any?): Following {
    val following = remember(list) { Following(list) }
    // Starts as the current newest so the effect's first run does not scroll.
    val seen = remember { mutableStateOf(newest) }
    LaunchedEffect(newest) {
        if (newest == seen.value) return@LaunchedEffect
        seen.value = newest
        // Only a pinned list jumps; a reader scrolled back stays put.
        if (following.pinned) list.scrollToItem(0)
    }
    return following
}
