package com.dralevo.aparte.core.diarization

/**
 * Slides a fixed window over speech spans and partitions each span into regions.
 *
 * Spans shorter than the minimum window length yield nothing; spans no longer than one window yield
 * a single window covering the whole span. Longer spans are covered by windows laid out at the step,
 * plus a final window flush with the end. Each window then owns a **region**, so no part of a span
 * is counted twice or missed.
 *
 * Pure and deterministic: the same span and settings always yield the same windows.
 */
object Windowing {

    fun split(
        segment: Int,
        span: SpeechSpan,
        settings: DiarizationSettings = DiarizationSettings(),
    ): List<Window> {
        val len = span.length
        val win = settings.samples(settings.windowSeconds)
        val stride = settings.samples(settings.stepSeconds)
        if (len < settings.samples(settings.minWindowSeconds)) return emptyList()
        // Shorter than one window: embed the whole span once. It owns its entire length.
        if (len <= win) return listOf(Window(segment, span.start, span.end, span.start, span.end))

        // Lay windows out at the stride, then add a final one flush with the end so the tail is
        // always covered. Every window is exactly `win` long.
        val offsets = mutableListOf<Long>()
        var off = 0L
        // Example: len 100, win 30, stride 15 gives offsets 0, 15, 30, 45, 60; the tail 90..100 is
        // uncovered, so 70 is added.
        while (off + win <= len) { offsets += off; off += stride }
        // len > win here, so offset 0 is always present and last() cannot throw.
        if (offsets.last() + win < len) offsets += len - win

        // Regions: cut between neighbouring windows at the boundary between their centres, so
        // the regions tile [0, len) with no gap and no overlap.
        val centres = offsets.map { it + win / 2 }
        return offsets.mapIndexed { w, o ->
            val regionStart = if (w == 0) 0L else (centres[w - 1] + centres[w]) / 2
            val regionEnd = if (w == offsets.lastIndex) len else (centres[w] + centres[w + 1]) / 2
            Window(segment, span.start + o, span.start + o + win, span.start + regionStart, span.start + regionEnd)
        }
    }
}
