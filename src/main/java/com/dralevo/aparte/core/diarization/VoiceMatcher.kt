package com.dralevo.aparte.core.diarization

/**
 * Match live speaker clusters to known voices, plus the weighted merge and (de)serialisation of a
 * voice embedding.
 *
 * Matching is cosine similarity of the vectors, required to clear a threshold *and* beat the
 * runner-up by a margin, and one known voice is used at most once. Candidates are assigned in
 * descending score order, so the one-to-one assignment does not depend on map iteration order.
 *
 * Merging folds a new vector into an old one as a duration-weighted sum, with each side's weight
 * capped, then re-normalises. The vector is stored as four little-endian bytes per float.
 */
object VoiceMatcher {

    const val LIVE_THRESHOLD = 0.85f
    const val FINAL_THRESHOLD = 0.80f
    const val MARGIN = 0.05f
    const val MIN_LIVE_MS = 10_000L

    const val MIN_SAVE_MS = 20_000L

    const val RETRY_MS = 10_000L

    const val ANCHOR_THRESHOLD = 0.50f

    private const val MAX_WEIGHT_MS = 10 * 60 * 1000L

    /**
     * @param rejected per person, the known voices declined for that person; they are not candidates
     *   for that person.
     * @param taken known voices already assigned elsewhere, which no speaker may take.
     */
    fun match(
        people: Map<Long, FloatArray>,
        known: List<KnownVoice>,
        threshold: Float,
        margin: Float = MARGIN,
        rejected: Map<Long, Set<Long>> = emptyMap(),
        taken: Set<Long> = emptySet(),
    ): Map<Long, Long> {
        val best = ArrayList<Triple<Long, Long, Float>>() // person, known id, cosine similarity
        for ((person, vec) in people) {
            val scored = known
                .filter {
                    val declined = rejected[person] ?: emptySet()
                    // Known voices of a different length are skipped, so cosine only compares
                    // vectors of equal size.
                    it.id !in declined && it.vector.size == vec.size
                }
                .map { it to Vectors.cosine(vec, it.vector) }
                .sortedByDescending { it.second }
            if (scored.isEmpty()) continue
            val (top, topSim) = scored.first()
            // A lone candidate is measured against -1, the lowest cosine, so once it clears the
            // threshold the margin test passes too.
            val secondSim = scored.getOrNull(1)?.second ?: -1f
            if (topSim < threshold) continue
            if (topSim - secondSim < margin) continue   // ambiguous, don't guess
            best += Triple(person, top.id, topSim)
        }
        val used = taken.toMutableSet()
        val out = LinkedHashMap<Long, Long>()
        // When two people want the same voice, the higher score keeps it and the other gets no
        // match rather than its second choice.
        for ((person, knownId, _) in best.sortedByDescending { it.third }) {
            if (knownId !in used) {
                out[person] = knownId
                used += knownId
            }
        }
        return out
    }

    /** Fold `new` into `old`, weighted by each side's duration in ms (capped at [maxMs], at least 1). */
    fun merge(old: FloatArray, oldMs: Long, new: FloatArray, newMs: Long, maxMs: Long = MAX_WEIGHT_MS): FloatArray {
        // The cap keeps a long history from swamping new audio: 20 min old and 1 min new with a 10
        // min cap weigh 10:1, not 20:1. The floor of 1 keeps a zero duration from erasing its
        // side.
        val wOld = minOf(oldMs, maxMs).coerceAtLeast(1).toFloat()
        val wNew = minOf(newMs, maxMs).coerceAtLeast(1).toFloat()
        // The result has old's length; new must be at least that long.
        val sum = FloatArray(old.size) { old[it] * wOld + new[it] * wNew }
        return Vectors.normalize(sum)
    }

    /** Pack a vector as little-endian 4-byte floats. */
    fun encode(vector: FloatArray): ByteArray {
        val out = ByteArray(vector.size * 4)
        vector.forEachIndexed { i, value ->
            val bits = value.toRawBits()
            for (b in 0 until 4) out[i * 4 + b] = (bits ushr (8 * b)).toByte()
        }
        return out
    }

    /** Inverse of [encode]; null on a malformed blob. */
    fun decode(bytes: ByteArray): FloatArray? {
        if (bytes.isEmpty() || bytes.size % 4 != 0) return null
        return FloatArray(bytes.size / 4) { i ->
            var bits = 0
            // Masking with 0xFF stops negative bytes sign-extending into the higher bits.
            for (b in 0 until 4) bits = bits or ((bytes[i * 4 + b].toInt() and 0xFF) shl (8 * b))
            Float.fromBits(bits)
        }
    }
}
