package com.dralevo.aparte.core.diarization

/** Tunable thresholds and parameters in one place. Cosine similarity on
 *  unit-normalized embeddings is in [-1, 1]; higher means "more same-speaker". */
data class DiarizationSettings(
    val sampleRate: Int = 16000,

    /** Sliding window length for embedding extraction. */
    val windowSeconds: Double = 1.5,
    /** Stride between consecutive windows. */
    val stepSeconds: Double = 0.75,
    /** Regions shorter than this are too short to embed reliably. */
    val minWindowSeconds: Double = 0.5,
    /** Live path only: assign-threshold cosine similarity. */
    val liveThreshold: Float = 0.4f,
    /** Live path only: similarity threshold for starting a new row. */
    val changeThreshold: Float = 0.5f,
    /** Live path only: new regions smaller than this merge into the
     *  previous row. */
    val minNewSeconds: Double = 1.0,
    /** Live path only: how far back rows stay re-decidable. */
    val visibleSeconds: Double = 10.0,

    /** File-transcription path · cosine threshold for hierarchical clustering. */
    val clusterThreshold: Float = 0.3f,
    /** File-transcription path · threshold used when counting speakers. */
    val countThreshold: Float = 0.4f,
    /** File-transcription path · min cluster keep: total speaking time. */
    val minClusterSeconds: Double = 10.0,
    /** File-transcription path · min cluster keep: share of total speaking time. */
    val minClusterShare: Double = 0.03,
    /** File-transcription path · Cap on the share-of-time keep threshold. */
    val minClusterShareCapSeconds: Double = 45.0,
    /** File-transcription path · amount by which the count threshold is escalated. */
    val countThresholdStep: Float = 0.05f,
    val countThresholdLimit: Float = 0.95f,

    /** Cap on N for clustering. */
    val maxWindows: Int = 8000,

    val minPieceWords: Int = 2,
    val minPieceMs: Long = 600L,
) {
    /**
     * Truncates toward zero, so fractional samples are dropped. At 16000 Hz, windowSeconds 1.5
     * gives 24000 samples and stepSeconds 0.75 gives 12000, so consecutive windows overlap by
     * half. minWindowSeconds 0.5 gives 8000. A negative duration yields a negative count.
     */
    fun samples(seconds: Double): Long = (seconds * sampleRate).toLong()
}
