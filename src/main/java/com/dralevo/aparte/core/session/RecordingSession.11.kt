package com.dralevo.aparte.core.session

class RecordingSession(
    private val voices: VoiceProfiles?,
    internal val live: LiveTranscript,
    private var tracker: SpeakerTracker? = null,
    internal var book: SpeakerBook? = null,
) : RecorderControl, SpeakerCorrections {

    private companion object {
        /** Speech needed before a voice without a recognized profile is saved. */
        private const val KEEP_VOICE_MIN_MS = 20_000L
    }

    private val held = java.util.Collections.synchronizedSet(mutableSetOf<Long>())

    /**
     * Updates the stored voice profiles from what was heard of each named speaker, then lets
     * go of the held speakers of each group.
     */
    private suspend fun keepVoices() {
        val voices = voices ?: return
        val book = book ?: return
        val tracker = tracker ?: return
        // A failing check counts as disabled, so nothing is refined, saved or let go.
        if (!runCatching { voices.enabled() }.getOrDefault(false)) return

        val spans = live.spans()

        // Named speakers, grouped by their name regardless of case.
        val clusters = book.ids()
            .filter { book.name(it) != null }
            .groupBy { book.name(it)!!.lowercase() }

        for ((_, ids) in clusters) {
            // A group with held speakers is dropped once the profiles hold none of them;
            // a failed check counts as still holding.
            if (ids.any { it in held }) {
                val stillHolds = ids.any {
                    runCatching { voices.holds(it) }.getOrDefault(true)
                }
                if (!stillHolds) {
                    // Dropped ids are neither refined nor let go.
                    held.removeAll(ids.toSet())
                    continue
                }
            }

            val heardOfPerson = ids.mapNotNull { id -> spans[id]?.let { VoiceSpans(it, anchorOf(id)) } }
            // With nothing heard, the tracker is not asked, and the group only lets go of its held
            // speakers.
            val cast = if (heardOfPerson.isEmpty()) null else tracker.voiceOf(heardOfPerson)
            val name = ids.firstNotNullOfOrNull { id ->
                // Only a recognized speaker lends its stored voice.
                book.voiceOf(id)?.takeIf { book.recognized(id) }
            }

            // Without a recognized voice, a new one is only saved after enough speech.
            val namelessVoice = name == null &&
                cast != null && cast.speechMs >= KEEP_VOICE_MIN_MS

            if (cast != null && name != null) {
                // Refine the recognized voice with what was heard.
                runCatching { voices.refine(name, cast.vector, cast.speechMs) }
            } else if (namelessVoice) {
                // Save the voice under the group's name.
                runCatching {
                    // Groups only contain named ids, so this name exists; it keeps the first id's
                    // own casing, not the lowercased group key.
                    val fallback = book.name(ids.first())!!
                    voices.save(fallback, cast!!.vector, cast.speechMs)
                }
            }

            ids.filter { it in held }.forEach { runCatching { voices.letGo(it) } }
            // Ids leave the held set even when letting go failed, so a failed letGo is not
            // retried.
            held.removeAll(ids.toSet())
        }
    }

}
