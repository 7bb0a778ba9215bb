/*
 * Each embedding joins the stored sum with the highest cosine similarity if it reaches the
 * threshold, or if new speakers are not allowed; otherwise it starts a new speaker whose id is its
 * index.
 */
package com.dralevo.aparte.core.diarization

/** Numbers speakers in the order they first appear. */
class OnlineSpeakerAssigner(private val threshold: Float) {

    private val sums = mutableListOf<FloatArray>()

    val speakers: Int get() = sums.size

    fun assign(embedding: FloatArray, allowNew: Boolean = true): Int {
        var best = -1
        var bestSimilarity = -2f
        for (k in sums.indices) {
            val similarity = Vectors.cosine(embedding, sums[k])
            if (similarity > bestSimilarity) {
                bestSimilarity = similarity
                best = k
            }
        }

        // With no speakers yet, best stays -1, so a new speaker is created even when allowNew is
        // false.
        return if (best >= 0 && (bestSimilarity >= threshold || !allowNew)) {
            // Summing accumulates the speaker's voice print over time.
            Vectors.addInto(sums[best], embedding)
            best
        } else {
            // Copied because addInto later changes this array, which must not alter the caller's
            // array.
            sums += embedding.copyOf()
            sums.lastIndex
        }
    }
}
