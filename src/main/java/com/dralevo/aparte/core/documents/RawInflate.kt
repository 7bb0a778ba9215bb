package com.dralevo.aparte.core.documents

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Raw DEFLATE decompression, bounded by the size the caller expects.
 */
object RawInflate {
    private const val BUFFER = 64 * 1024

    /**
     * Raw DEFLATE ([bytes], [offset], [length]) into exactly [expected]
     * bytes, or null. An [expected] above [limit] is refused before
     * anything is allocated, the output must match [expected] exactly, and
     * an inflater producing more than that is stopped. A corrupt stream
     * gives null, never an exception.
     */
    fun inflate(bytes: ByteArray, offset: Int, length: Int, expected: Int, limit: Int): ByteArray? {
        // Bounds are checked before any copy or allocation, so a bad range returns null instead of
        // throwing, and `limit` caps the output buffer.
        if (expected > limit || length < 0 || offset < 0 || length > bytes.size - offset) return null
        /** One spare byte past the stream: raw-mode inflate may need a dummy byte to finish. */
        val input = ByteArray(length + 1).also { bytes.copyInto(it, 0, offset, offset + length) }
        val inflater = Inflater(true)
        return try {
            inflater.setInput(input)
            // A negative `expected` gives an empty buffer, so only a stream that inflates to
            // nothing can succeed.
            val out = ByteArray(expected.coerceAtLeast(0))
            var written = 0
            val spill = ByteArray(BUFFER)
            while (!inflater.finished()) {
                val produced = if (written < out.size) {
                    inflater.inflate(out, written, out.size - written)
                } else {
                    /** The output is full: any byte still coming is more than was expected. */
                    val overshoot = inflater.inflate(spill)
                    if (overshoot > 0) return null
                    0
                }
                // No progress while starved of input or waiting for a dictionary means a truncated
                // or unusable stream. Leaving the loop avoids spinning, and the final check then
                // returns null.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                written += produced
            }
            if (inflater.finished() && written == out.size) out else null
        } catch (e: DataFormatException) {
            /** A byte pattern the raw-deflate format rejects: null, never an exception. */
            null
        } finally {
            // This releases the inflater's native memory on every exit, including the early null
            // returns.
            inflater.end()
        }
    }
}
