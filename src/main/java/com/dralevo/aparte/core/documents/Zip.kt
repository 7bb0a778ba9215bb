package com.dralevo.aparte.core.documents

/**
 * A zip archive held in memory: the entries of its central directory, and one entry's bytes,
 * stored or inflated with [RawInflate].
 */
internal object Zip {
    private const val END_OF_DIRECTORY = 0x06054b50L
    private const val CENTRAL_HEADER = 0x02014b50L
    private const val LOCAL_HEADER = 0x04034b50L
    private const val END_SIZE = 22
    private const val CENTRAL_SIZE = 46
    private const val LOCAL_SIZE = 30
    private const val STORED = 0
    private const val DEFLATED = 8
    private const val ENCRYPTED = 1

    /** The archive's entries, or null when [bytes] hold no readable zip. */
    fun entries(bytes: ByteArray): List<ZipEntry>? {
        // The end record sits last, behind a comment of at most 65,535 bytes.
        val end = (bytes.size - END_SIZE downTo maxOf(0, bytes.size - END_SIZE - 0xFFFF))
            .firstOrNull { u32(bytes, it) == END_OF_DIRECTORY } ?: return null
        var at = u32(bytes, end + 16)
        return List(u16(bytes, end + 10)) {
            if (at + CENTRAL_SIZE > bytes.size || u32(bytes, at.toInt()) != CENTRAL_HEADER) return null
            val p = at.toInt()
            val nameLength = u16(bytes, p + 28)
            if (p + CENTRAL_SIZE + nameLength > bytes.size) return null
            at += CENTRAL_SIZE + nameLength + u16(bytes, p + 30) + u16(bytes, p + 32)
            ZipEntry(
                name = String(bytes, p + CENTRAL_SIZE, nameLength, Charsets.UTF_8),
                method = u16(bytes, p + 10),
                flags = u16(bytes, p + 8),
                compressedSize = u32(bytes, p + 20),
                size = u32(bytes, p + 24),
                offset = u32(bytes, p + 42),
            )
        }
    }

    /** [entry]'s bytes, or null when it is encrypted, packed another way, over [limit] or damaged. */
    fun read(bytes: ByteArray, entry: ZipEntry, limit: Int): ByteArray? {
        if (entry.flags and ENCRYPTED != 0 || entry.size > limit) return null
        if (entry.offset + LOCAL_SIZE > bytes.size || u32(bytes, entry.offset.toInt()) != LOCAL_HEADER) return null
        val local = entry.offset.toInt()
        val start = local + LOCAL_SIZE + u16(bytes, local + 26) + u16(bytes, local + 28)
        if (start + entry.compressedSize > bytes.size) return null
        val length = entry.compressedSize.toInt()
        return when (entry.method) {
            STORED -> if (length.toLong() == entry.size) bytes.copyOfRange(start, start + length) else null
            DEFLATED -> RawInflate.inflate(bytes, start, length, entry.size.toInt(), limit)
            else -> null
        }
    }

    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, at: Int): Long = u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)
}
