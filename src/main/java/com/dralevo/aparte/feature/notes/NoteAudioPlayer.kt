package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns every [AudioClip] open for the note being viewed and the play/pause/seek state
 * of its audio blocks. [release] closes the clips that are no longer needed.
 *
 * Opening is lazy: a clip is opened only when [prepare] is called for it, and failures
 * are recorded per block so one missing asset never blocks the others.
 *
 * Progress reports through the immutable [tracks] map on a periodic tick while any
 * clip plays.
 */
class NoteAudioPlayer(
    private val audio: NoteAudio,
    private val scope: CoroutineScope,
    private val tickMs: Long = 250L,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /** Opened clips, keyed like [tracks]. */
    private val clips = mutableMapOf<AudioKey, AudioClip>()

    /** Keys whose open is in flight, so the same asset is not opened twice at once. */
    private val opening = mutableSetOf<AudioKey>()

    private val _tracks = MutableStateFlow<Map<AudioKey, AudioTrack>>(emptyMap())
    val tracks: StateFlow<Map<AudioKey, AudioTrack>> = _tracks.asStateFlow()

    private var ticker: Job? = null

    /** Open [key]'s clip if it is not open yet (no-op while opening, once open or marked unplayable). */
    fun prepare(key: AudioKey) {
        if (key in clips || key in opening) return
        // A failed block stays skipped only until release drops its track, after which prepare may
        // try it again.
        if (_tracks.value[key]?.failed == true) return
        opening += key
        scope.launch {
            val result = runCatching { audio.open(key.pageId, key.name) }
            val clip = result.getOrNull()
            // The key leaves the in-flight set before the result is checked, so a failed open
            // never leaves it stuck there.
            val wanted = opening.remove(key)
            // A release that ran while this open was in flight dropped the key; the clip is
            // no longer wanted.
            if (!wanted) {
                clip?.close()
                return@launch
            }
            if (clip == null || clip.durationMs <= 0) {
                // Unplayable asset: mark the block failed so it is not opened again.
                clip?.close()
                // An open that threw is unexpected; a clip without length is damaged.
                val kind = if (result.isFailure) ErrorKind.UNEXPECTED else ErrorKind.DAMAGED
                analytics.track(AnalyticsEvent.AppError(ErrorArea.PLAYBACK, kind))
                _tracks.update { it + (key to AudioTrack(failed = true)) }
                return@launch
            }
            clips[key] = clip
            sync(key, clip)
        }
    }

    /** Play [key]'s clip, or pause it — pausing any other playing clip first, to one voice. */
    fun toggle(key: AudioKey) {
        val clip = clips[key] ?: return
        if (clip.playing()) {
            clip.pause()
            sync(key, clip)
            return
        }
        // Pause every other clip before starting, so two can never play at once.
        clips.forEach { (other, playing) ->
            if (other != key && playing.playing()) {
                playing.pause()
                sync(other, playing)
            }
        }
        // Finished clips rewind on replay.
        if (clip.positionMs() >= clip.durationMs) clip.seek(0)
        clip.play()
        sync(key, clip)
        tick()
    }

    /** Park the playhead at [fraction] (0..1) of [key]'s duration. */
    fun seek(key: AudioKey, fraction: Float) {
        val clip = clips[key] ?: return
        // For example, durationMs 60000 and fraction 0.25 seek to 15000, and a fraction of 1.5
        // clamps to 60000.
        clip.seek((clip.durationMs * fraction.coerceIn(0f, 1f)).toLong())
        sync(key, clip)
    }

    /**
     * Close every clip not belonging to page [keep] and drop the track state of every
     * other page. Pass `null` to close everything.
     */
    fun release(keep: Long? = null) {
        // The doomed clips are copied out first, so removing them from clips never happens while
        // that map is being iterated.
        val doomed = clips.filterKeys { keep == null || it.pageId != keep }
        opening.removeAll { keep == null || it.pageId != keep }
        doomed.forEach { (key, clip) ->
            clips.remove(key)
            clip.pause()
            clip.close()
        }
        // With keep null this empties the map, clearing failed marks too.
        _tracks.update { tracks ->
            tracks.filterKeys { keep != null && it.pageId == keep }
        }
    }

    /** Periodic progress ticks while any clip plays. */
    private fun tick() {
        // Only one ticker runs at a time; an active loop already picks up a newly started clip on
        // its next pass.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(tickMs)
                var playing = false
                for ((key, clip) in clips) {
                    // Only clips whose track says playing are polled, so paused clips cost nothing
                    // per tick.
                    if (_tracks.value[key]?.playing != true) continue
                    sync(key, clip)
                    // A clip that stopped on its own gets one last sync reporting it
                    // as no longer playing.
                    if (clip.playing()) playing = true
                }
                // The loop ends once no clip is still playing; the next toggle that plays starts a
                // new one.
                if (!playing) return@launch
            }
        }
    }

    /** Push [clip]'s playing flag and position into its observable track. */
    private fun sync(key: AudioKey, clip: AudioClip) {
        val playing = clip.playing()
        // Clamp the live position to the track length so a decoder that reports
        // past the end never overflows the bar's fraction.
        val position = clip.positionMs().coerceIn(0, clip.durationMs)
        _tracks.update {
            it + (key to AudioTrack(
                durationMs = clip.durationMs,
                positionMs = position,
                playing = playing,
            ))
        }
    }
}
