package com.dralevo.aparte.ui.designsystem

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

/**
 * Animation specs and scrolling that honour the Reduce Motion setting.
 */
internal object Motion {

    /**
     * A transition spec: `snap` under Reduce Motion, otherwise a tween of
     * [durationMs] milliseconds.
     */
    @Composable
    fun <T> spec(durationMs: Int): AnimationSpec<T> {
        // Read here rather than passed in, since this function is composable and can reach the
        // setting directly.
        val reduceMotion = Mac.accessibility.reduceMotion
        // snap still lands on the target value, only without intermediate frames.
        return if (reduceMotion) snap() else tween(durationMs)
    }

    /**
     * Scrolls a [LazyListState] to [index] — animated normally, an instant
     * jump when [reduce] is set.
     */
    suspend fun scrollToItem(list: LazyListState, index: Int, reduce: Boolean) {
        // The caller passes reduce because a suspend function cannot read composable state.
        if (reduce) list.scrollToItem(index) else list.animateScrollToItem(index)
    }

    /** Scroll-to-value (scroll containers) — animated, or an instant jump when [reduce] is set. */
    suspend fun scrollTo(scroll: ScrollState, value: Int, reduce: Boolean) {
        if (reduce) scroll.scrollTo(value) else scroll.animateScrollTo(value)
    }
}
