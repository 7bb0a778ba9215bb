package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.SourceKind

/**
 * Decides whether a channel should run a caption decode now.
 * Decodes are spaced by an interval of at least twice the last
 * decode's cost, doubled under [ThermalState.SERIOUS] or low power;
 * [ThermalState.CRITICAL] turns captions off entirely.
 */
class CaptionPacer(private val settings: PipelineSettings) {

    private val last = mutableMapOf<SourceKind, Long>()
    /**
     * One cost is shared by all channels, so a slow decode widens every channel's gap.
     */
    private var costMs = 0L

    /** Current effective interval, or null = captions fully off. */
    fun intervalMs(load: DeviceLoad): Long? {
        if (load.thermal == ThermalState.CRITICAL) return null
        // Example: a 1,000 ms setting and a 700 ms decode give 1,400 ms, or 2,800 ms under load.
        val base = maxOf(settings.captionIntervalMs, 2 * costMs)
        return if (load.thermal == ThermalState.SERIOUS || load.lowPower) base * 2 else base
    }

    /**
     * True when [channel] should run a decode at time [nowMs].
     * Never while [queue] is delayed or still has pending finals.
     */
    fun due(
        channel: SourceKind,
        nowMs: Long,
        load: DeviceLoad,
        queue: QueueStatus,
    ): Boolean {
        // Refusals leave the channel's last time unchanged, so it may run once the queue clears.
        if (queue.delayed || queue.pendingFinals > 0) return false
        val interval = intervalMs(load) ?: return false
        val prev = last[channel]
        if (prev != null && nowMs - prev < interval) return false
        last[channel] = nowMs
        return true
    }

    /** Feed back how long the last decode took (scales future gaps). */
    fun decoded(costMs: Long) {
        this.costMs = costMs
    }

    /** Clears all per-channel state. */
    fun reset() {
        last.clear()
        costMs = 0
    }
}
