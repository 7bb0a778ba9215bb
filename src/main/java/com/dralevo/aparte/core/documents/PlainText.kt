package com.dralevo.aparte.core.documents

import java.nio.charset.CharacterCodingException

/**
 * Turning a readable file's raw bytes into text.
 */
object PlainText {
    /**
     * Text out of the bytes of a plain text file.
     *
     * A byte-order mark picks UTF-8 or UTF-16; without one the bytes are read
     * as UTF-8 when valid and as Windows-1252 otherwise, so a file is never
     * refused over its encoding.
     */
    fun decode(bytes: ByteArray): String = when {
        // Starting at index 3 skips the mark itself, so the text never begins with U+FEFF.
        starts(bytes, 0xEF, 0xBB, 0xBF) -> bytes.decodeToString(startIndex = 3)
        starts(bytes, 0xFF, 0xFE) -> utf16(bytes, little = true)
        starts(bytes, 0xFE, 0xFF) -> utf16(bytes, little = false)
        else -> utf8(bytes) ?: windows1252(bytes)
    }

    /**
     * ISO-8859-1 sharpened with cp1252's 0x80–0x9F block, so the curly
     * quotes, dashes, the euro sign, and the "œ" keep their characters.
     * Five codes have no character at all and answer U+FFFD, kept as the
     * position keeps its meaning.
     */
    fun windows1252(bytes: ByteArray): String {
        val out = CharArray(bytes.size)
        bytes.forEachIndexed { i, byte -> out[i] = char1252(byte.toInt() and 0xFF) }
        return out.concatToString()
    }

    /** U+FFFD where imported text would hold a character that is missing. */
    private const val REPLACEMENT = '\uFFFD'

    /**
     * The C1 block cp1252 has characters in, 0x80–0x9F, left to right; the
     * characters twenty-seven of them carry, U+FFFD the five (0x81, 0x8D,
     * 0x8F, 0x90, 0x9D) the standard left without one.
     */
    private val WINDOWS_1252 = charArrayOf(
        '€', REPLACEMENT, '‚', 'ƒ', '„', '…', '†', '‡',
        'ˆ', '‰', 'Š', '‹', 'Œ', REPLACEMENT, 'Ž', REPLACEMENT,
        REPLACEMENT, '‘', '’', '“', '”', '•', '–', '—',
        '˜', '™', 'š', '›', 'œ', REPLACEMENT, 'ž', 'Ÿ',
    )

    /**
     * Codes outside 0x80–0x9F map to the same code point, as in ISO-8859-1. Callers pass values
     * masked to 0..255.
     */
    fun char1252(code: Int): Char =
        if (code in 0x80..0x9F) WINDOWS_1252[code - 0x80] else code.toChar()

    /** The text when the bytes are valid UTF-8, null otherwise — a latin-1 file must not be read as broken UTF-8. */
    private fun utf8(bytes: ByteArray): String? = try {
        // Invalid UTF-8 throws CharacterCodingException here instead of being replaced silently.
        bytes.decodeToString(throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        /** The bytes are not valid UTF-8; the caller reads them as a legacy code page instead. */
        null
    }

    private fun utf16(bytes: ByteArray, little: Boolean): String {
        // Two mark bytes are dropped and an odd trailing byte is ignored: 7 bytes give (7 - 2) / 2
        // = 2 units.
        val units = CharArray((bytes.size - 2) / 2)
        for (i in units.indices) {
            val a = bytes[2 + i * 2].toInt() and 0xFF
            val b = bytes[3 + i * 2].toInt() and 0xFF
            units[i] = (if (little) (b shl 8) or a else (a shl 8) or b).toChar()
        }
        return units.concatToString()
    }

    /**
     * Bytes are masked to 0..255 to compare with the unsigned prefix values. A file shorter than
     * the prefix never matches.
     */
    private fun starts(bytes: ByteArray, vararg prefix: Int): Boolean =
        bytes.size >= prefix.size && prefix.indices.all { (bytes[it].toInt() and 0xFF) == prefix[it] }
}
