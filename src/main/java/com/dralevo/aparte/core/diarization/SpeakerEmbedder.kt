package com.dralevo.aparte.core.diarization

/**
 * Embedding-model boundary.
 *
 * A voice fingerprint for one audio window, or `null` when the model cannot
 * produce one for it.
 */
interface SpeakerEmbedder : AutoCloseable {
    /**
     * Callers must handle null; that window then has no fingerprint.
     */
    fun embed(samples: FloatArray): FloatArray?
}
