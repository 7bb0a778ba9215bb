package com.dralevo.aparte.core.diarization

/**
 * One embedding window produced by [Windowing]: a slice of a speech span that is turned into a
 * single vector.
 *
 * The [regionStart] / [regionEnd] pair is this window's **region**: the slice of time this window
 * owns. Regions partition the span, so every sample is owned by exactly one window. [start] / [end]
 * are the window boundaries to embed.
 *
 * Times are absolute, in the same units as [SpeechSpan].
 */
data class Window(
    /** Segment index passed to [Windowing.split]. */
    val segment: Int,
    /** Window boundary to embed (absolute). */
    val start: Long,
    val end: Long,
    /** Region this window owns (absolute); regions partition the span. */
    val regionStart: Long,
    val regionEnd: Long,
) {
    /**
     * Regions partition the span, so summing this over a span's windows gives the span length; it
     * may be shorter than end - start.
     */
    val regionLength: Long get() = regionEnd - regionStart
}
