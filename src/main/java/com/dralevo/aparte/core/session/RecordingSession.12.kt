package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.KnownVoice

class RecordingSession(
    /** Known voice profiles; null disables voice identification. */
    private val voices: VoiceProfiles? = null,
) : RecorderControl, SpeakerCorrections {

    private companion object {
        /** Minimum accumulated speech before a voice is held to the profile. */
        private const val MIN_VOICE_MS = 20_000L
    }

    private var tracker: SpeakerTracker? = null
    private var book: SpeakerBook? = null
    /** Known voices that recognized speakers are matched against. */
    private var known: List<KnownVoice> = emptyList()
    /** First voiceprint seen per speaker cluster. */
    private val anchors = mutableMapOf<Long, FloatArray>()
    /** Cluster ids whose voice was held to a profile during the last pass. */
    private val held = mutableSetOf<Long>()

    private val live = LiveTranscript()

    /**
     * Hands each named speaker's *whole* accumulated voice (not one turn's) to the profile, once that
     * speaker has enough speech, and records which ids were held.
     */
    private suspend fun holdVoices() {
        // Cleared before any early return, so a pass that holds nothing never reports ids held by
        // an earlier pass.
        held.clear()
        val profiles = voices ?: return
        val names = book ?: return
        val trk = tracker ?: return
        // A failing enabled() check counts as disabled.
        if (!runCatching { profiles.enabled() }.getOrDefault(false)) return
        val allSpans = live.spans()
        for (id in names.ids()) {
            val wholeVoice = allSpans[id]?.let { trk.voiceOf(listOf(VoiceSpans(it, anchorOf(id)))) } ?: continue
            if (wholeVoice.speechMs < MIN_VOICE_MS) continue
            // Only ids whose hold succeeded are recorded; a failed hold skips that id without
            // stopping the loop.
            if (runCatching { profiles.hold(id, wholeVoice.vector, wholeVoice.speechMs) }.isSuccess) held += id
        }
    }

    /** The voice we compare against: the known voice's vector for a recognized speaker, otherwise our anchor. */
    private fun anchorOf(speakerId: Long): FloatArray? {
        val names = book ?: return null
        if (names.recognized(speakerId)) {
            val profileVoice = names.voiceOf(speakerId) ?: return null
            // A recognized speaker whose profile voice is absent from known gets null and never
            // falls back to the anchor.
            return known.firstOrNull { it.id == profileVoice }?.vector
        }
        return anchors[speakerId]
    }

    private suspend fun anchor(speakerId: Long) {
        // Capture the first voiceprint we see per cluster; later calls leave it unchanged.
        if (voices == null || speakerId in anchors) return
        val spans = live.spans()[speakerId] ?: return
        val trk = tracker ?: return
        // When voice() returns null nothing is stored, so a later call tries again.
        anchors[speakerId] = trk.voice(spans) ?: return
    }

    private fun speech(spans: List<LongRange>?): Long = (spans ?: emptyList()).sumOf { it.last - it.first }
}
