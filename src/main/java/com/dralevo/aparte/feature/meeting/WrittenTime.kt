package com.dralevo.aparte.feature.meeting

import androidx.compose.runtime.Composable

/**
 * Describes when a sentence was written, formatting its anchor with the clock from
 * [LocalSpeechTime]. A negative anchor or [Long.MAX_VALUE] is treated as invalid and
 * no time is passed on.
 */
internal object WrittenTime {
    @Composable
    fun describe(anchorMs: Long): String {
        val at = LocalSpeechTime.current
        // The clock is only invoked for anchors from zero up to, but not including,
        // Long.MAX_VALUE.
        val stamp = if (anchorMs == Long.MAX_VALUE || anchorMs < 0) null else at(anchorMs)
        return AssistantStrings.written(stamp)
    }
}
