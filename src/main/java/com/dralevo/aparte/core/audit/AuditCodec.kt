package com.dralevo.aparte.core.audit

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Byte-level primitives for audit data: SHA-256 hashing and DEFLATE
 * compression.
 */
object AuditCodec {
    private const val BUFFER = 16 * 1024

    /** SHA-256 digest of [bytes]. */
    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /** zlib-wrapped DEFLATE at maximum compression. */
    fun deflate(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        return try {
            deflater.setInput(bytes)
            deflater.finish()
            ByteArrayOutputStream(bytes.size / 4 + 64).also { out ->
                val buffer = ByteArray(BUFFER)
                while (!deflater.finished()) {
                    out.write(buffer, 0, deflater.deflate(buffer))
                }
            }.toByteArray()
        } finally {
            deflater.end()
        }
    }

    /**
     * Inflate [bytes], refusing any output that would exceed [limit] bytes.
     * Returns null for corrupt, truncated or trailing input.
     */
    fun inflate(bytes: ByteArray, limit: Int): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(bytes)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(BUFFER)
            while (!inflater.finished()) {
                val produced = inflater.inflate(buffer)
                // Zero output while more input or a dictionary is wanted means truncated data or
                // an unsupplied dictionary; without this exit the loop would spin forever.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null
                }
                // Checked before writing, so the buffer never exceeds limit; output of exactly
                // limit bytes is accepted.
                if (out.size() + produced > limit) return null
                out.write(buffer, 0, produced)
            }
            // Bytes left after the stream's end are trailing input and cause rejection.
            out.takeIf { inflater.remaining == 0 }?.toByteArray()
        } catch (_: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }
}

/** Lowercase hex string of this byte array. */
fun ByteArray.hex(): String =
    joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

/** Hex SHA-256 of this UTF-8 string. */
fun sha256Hex(text: String): String =
    AuditCodec.sha256(text.encodeToByteArray()).hex()

/** Hex SHA-256 of these bytes. */
fun sha256Hex(bytes: ByteArray): String = AuditCodec.sha256(bytes).hex()
