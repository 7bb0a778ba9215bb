package com.dralevo.aparte.core.diarization

import kotlin.math.sqrt

/**
 * Vector helpers shared across the diarization code.
 */
object Vectors {
    fun dot(a: FloatArray, b: FloatArray): Float {
        var s = 0f
        // Iterates over a's length; b must be at least as long.
        for (i in a.indices) s += a[i] * b[i]
        return s
    }

    fun norm(a: FloatArray): Float = sqrt(dot(a, a))

    /** Unit-length copy of [a]; a zero vector is returned as a plain copy. */
    fun normalize(a: FloatArray): FloatArray {
        val n = norm(a)
        // Skipping the division for a zero norm avoids a NaN-filled result.
        return if (n == 0f) a.copyOf() else FloatArray(a.size) { i -> a[i] / n }
    }

    /** Cosine similarity for possibly-unnormalized vectors. */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        val d = norm(a) * norm(b)
        return if (d == 0f) 0f else dot(a, b) / d
    }

    /** In-place `target += source` — folds one embedding into an accumulating sum. */
    fun addInto(target: FloatArray, source: FloatArray) {
        for (i in target.indices) target[i] += source[i]
    }

    /** Normalized sum of [vectors]; the list must not be empty. */
    fun mean(vectors: List<FloatArray>): FloatArray {
        // first() throws on an empty list; the output size comes from the first vector.
        val out = FloatArray(vectors.first().size)
        vectors.forEach { addInto(out, it) }
        // Normalizing gives a direction only, so dot products between means act as cosines.
        return normalize(out)
    }
}
