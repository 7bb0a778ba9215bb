package com.dralevo.aparte.core.diarization

object Labels {

    /**
     * Labels whose total duration is below [minLength] are reassigned to the nearest
     * large label, judged by dot product against that label's mean vector.
     */
    fun absorbSmall(
        labels: IntArray,
        durations: LongArray,
        vectors: List<FloatArray>,
        minLength: Long,
    ): IntArray {
        val totals = HashMap<Int, Long>()
        for (i in labels.indices) totals[labels[i]] = (totals[labels[i]] ?: 0) + durations[i]

        val large = totals.filterValues { it >= minLength }.keys
        // With no label reaching minLength, or every label reaching it, there is nothing to absorb
        // into or from, so labels are only renumbered.
        if (large.isEmpty() || large.size == totals.size) return renumber(labels)

        val centroids = large.associateWith { id ->
            vectors.filterIndexed { i, _ -> labels[i] == id }.let(Vectors::mean)
        }

        val out = IntArray(labels.size) { i ->
            if (labels[i] in large) {
                labels[i]
            } else {
                // Centroids is non-empty here because large is non-empty, so the non-null
                // assertion holds.
                centroids.maxByOrNull { Vectors.dot(vectors[i], it.value) }!!.key
            }
        }

        return renumber(out)
    }

    /**
     * Renumbers labels by order of first appearance: the first label seen becomes 0,
     * the next new one 1, and so on.
     */
    fun renumber(labels: IntArray): IntArray {
        val ids = HashMap<Int, Int>()

        // ids.size is read before the insert, so [5, 5, 2, 5] becomes [0, 0, 1, 0].
        return IntArray(labels.size) { ids.getOrPut(labels[it]) { ids.size } }
    }

    fun smooth(labels: IntArray, segments: IntArray): IntArray {
        val out = labels.copyOf()

        // The first and last entries never change, and arrays shorter than three come back as
        // copies. Reads come from labels, not out, so one change cannot cascade into the next.
        for (i in 1 until labels.lastIndex) {
            val sameSegment = segments[i - 1] == segments[i] && segments[i + 1] == segments[i]
            val sandwiched = labels[i - 1] == labels[i + 1] && labels[i] != labels[i - 1]

            if (sameSegment && sandwiched) out[i] = labels[i - 1]
        }

        return out
    }
}
