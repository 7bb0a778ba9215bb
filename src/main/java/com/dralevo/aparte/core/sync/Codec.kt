/*
 * Computes SHA-256 digests and does zlib compression for the wire format. Inflating returns null
 * instead of output for truncated, malformed, trailing-data or over-limit input.
 */
package com.dralevo.aparte.core.sync

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

// The byte operations the wire format needs: SHA-256 and zlib compression.
object Codec {
    private const val BUFFER = 16 * 1024

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    // zlib at best compression.
    fun deflate(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        try {
            deflater.setInput(bytes)
            deflater.finish()
            val out = ByteArrayOutputStream(bytes.size / 4 + 64)
            val buffer = ByteArray(BUFFER)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            return out.toByteArray()
        } finally {
            // end releases the native zlib memory at once rather than waiting for garbage
            // collection.
            deflater.end()
        }
    }

    // Null on an output over [limit] or input that is not complete zlib.
    fun inflate(bytes: ByteArray, limit: Int): ByteArray? {
        val inflater = Inflater()
        try {
            inflater.setInput(bytes)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(BUFFER)
            while (!inflater.finished()) {
                val produced = inflater.inflate(buffer)
                // With no output while more input or a dictionary is wanted, the stream can never
                // finish, so returning null here stops an endless loop.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                // Checked before writing, so with a limit of 100 and 95 bytes held, a 10-byte
                // chunk makes this return null.
                if (out.size() + produced > limit) return null
                out.write(buffer, 0, produced)
            }
            // Bytes left after the stream ends count as trailing data, so the input is refused.
            return if (inflater.remaining == 0) out.toByteArray() else null
        } catch (e: DataFormatException) {
            return null
        } finally {
            inflater.end()
        }
    }
}
