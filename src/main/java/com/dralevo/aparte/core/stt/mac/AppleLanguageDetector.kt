package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.stt.Transcript
import com.dralevo.aparte.core.stt.TranscriptionEngine

/**
 * Picks a speaker's language by running every candidate engine on each chunk.
 *
 * Each candidate scores the chunk, and confidence weighted by word count is added up per
 * candidate. The candidate with the best mean is returned for the chunk. It is locked in once
 * it has [minWords] words and leads the runner-up by at least [margin], or once [maxChunks]
 * chunks with speech have been heard, whichever comes first. After that only the chosen
 * engine transcribes.
 */
class AppleLanguageDetector(
    private val candidates: () -> List<AppleSpeechEngine>,
    private val minWords: Int = 10,
    private val margin: Double = 0.1,
    private val maxChunks: Int = 5,
) : TranscriptionEngine {
    private var engines: List<AppleSpeechEngine>? = null
    private var chosen: AppleSpeechEngine? = null
    private var weighted = DoubleArray(0)
    private var words = IntArray(0)
    private var heard = 0

    override val details: Map<String, String>
        get() = mapOf("engine" to "apple", "locale" to (chosen?.locale ?: "auto"))

    @Synchronized
    override fun transcribe(samples: FloatArray): Transcript {
        // Once a language is locked in, each chunk goes only to that engine, with no further
        // scoring.
        chosen?.let { return it.transcribe(samples) }
        // Candidates are fetched once, on the first chunk, and the tallies are sized to match.
        // Later calls reuse that list.
        val entrants = engines ?: candidates().also(::start)
        // With a single candidate there is nothing to compare, so it is chosen at once.
        if (entrants.size == 1) {
            chosen = entrants.single()
            return entrants.single().transcribe(samples)
        }
        val scored = entrants.map { it.scored(samples) }
        scored.forEachIndexed { i, result ->
            weighted[i] += result.confidence * result.transcript.words.size
            words[i] += result.transcript.words.size
        }
        // Only chunks in which some candidate heard speech count toward maxChunks.
        if (scored.any { !it.transcript.isBlank }) heard++
        val mean = DoubleArray(entrants.size) { i ->
            if (words[i] == 0) 0.0 else weighted[i] / words[i]
        }
        // On a tie the earlier candidate wins, so the preferred locale wins if it is listed first.
        val best = mean.indices.maxBy { mean[it] }
        val runnerUp = mean.indices.filter { it != best }
            .maxOf { mean[it] }
        // `&&` binds tighter than `||`, so reaching maxChunks locks in the leader even without
        // enough words or margin.
        if (words[best] >= minWords && mean[best] - runnerUp >= margin || heard >= maxChunks) {
            chosen = entrants[best]
        }
        return scored[best].transcript
    }

    private fun start(entrants: List<AppleSpeechEngine>) {
        engines = entrants
        weighted = DoubleArray(entrants.size)
        words = IntArray(entrants.size)
    }

    override fun close() = Unit

    /**
     * A fresh detector, so tallies and the chosen language do not carry over between meetings.
     */
    override fun forMeeting(): TranscriptionEngine =
        AppleLanguageDetector(candidates, minWords, margin, maxChunks)
}
