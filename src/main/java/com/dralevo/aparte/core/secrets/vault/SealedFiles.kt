package com.dralevo.aparte.core.secrets.vault

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals and opens files, byte arrays and streams.
 *
 * The format is AES-256-GCM in chunks of [CHUNK] bytes. Each chunk carries 16 bytes of
 * authentication and takes its place in the nonce, so a chunk cannot be reordered, cut or
 * spliced away from its neighbours without the tag being found out.
 *
 * Layout of a sealed file:
 * ```
 * [ "APS1" ][ 7 random bytes ][ chunk 0: ciphertext + tag ][ chunk 1 ... ]
 * ```
 * The final chunk carries an extra byte in its nonce, so that truncating the file at a
 * chunk boundary makes the new last chunk fail the check instead of opening up in silence.
 *
 * Invariants that cannot be broken without taking the files along:
 *  - Key: 256 bits.
 *  - GCM tag: 128 bits.
 *  - The header is authenticated data. Change a byte in it and the first chunk refuses.
 *  - The prefix is seven random bytes. It is not a key and it is not secret.
 *  - Every chunk but the last has exactly [CHUNK] ciphertext bytes. The formulas in here
 *    depend on it.
 *
 * A file that cannot be opened throws a [SealedFileException].
 */
class SealedFiles(key: ByteArray, private val random: SecureRandom = SecureRandom()) {

    /**
     * The copy keeps later changes to the caller's array out of the key.
     */
    private val secret = SecretKeySpec(key.copyOf(), "AES")

    init {
        require(key.size == KEY_BYTES) { "the data key must have 32 bytes" }
    }

    // --- bytes ---------------------------------------------------------------------------

    /** Seals [plain]. */
    fun seal(plain: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(sealedSize(plain.size.toLong()).toInt())
        write(ByteArrayInputStream(plain), out)
        return out.toByteArray()
    }

    /** Opens [sealed]. Throws a [SealedFileException] when the data is not intact. */
    fun open(sealed: ByteArray): ByteArray {
        if (!isSealed(sealed)) throw SealedFileException("not a sealed file")
        // isSealed has already checked the minimum size, so plainSize does not throw here.
        val out = ByteArrayOutputStream(plainSize(sealed.size.toLong()).coerceAtLeast(0).toInt())
        read(ByteArrayInputStream(sealed), sealed.size.toLong(), out)
        return out.toByteArray()
    }

    // --- files ---------------------------------------------------------------------------

    /** Reads a file. Adapts to whether it is sealed. */
    fun readBytes(file: File): ByteArray =
        if (sealed(file)) open(file.readBytes()) else file.readBytes()

    /**
     * decodeToString reads UTF-8, matching the encoding that writeText uses.
     */
    fun readText(file: File): String = readBytes(file).decodeToString()

    /**
     * Writes [bytes], sealed. Atomic: stages into a temp file in the same directory,
     * then moves it over any existing file with REPLACE_EXISTING + ATOMIC_MOVE. A crash
     * mid-write leaves the previous file — or none — in place, never a half-written one.
     */
    fun writeBytes(file: File, bytes: ByteArray) = atomic(file) { temp ->
        BufferedOutputStream(FileOutputStream(temp), 8 * 1024).use { write(ByteArrayInputStream(bytes), it) }
    }

    fun writeText(file: File, text: String) = writeBytes(file, text.encodeToByteArray())

    /** Seals [source] into [target]. */
    fun sealFile(source: File, target: File) = atomic(target) { temp ->
        BufferedInputStream(FileInputStream(source), 8 * 1024).use { input ->
            BufferedOutputStream(FileOutputStream(temp), 8 * 1024).use { out ->
                write(input, out)
            }
        }
    }

    /**
     * Opens [source] into [target]. What leaves here is always plain.
     *
     * Plain sources are copied through as they are.
     */
    fun openFile(source: File, target: File) {
        target.parentFile?.mkdirs()
        if (!sealed(source)) {
            source.copyTo(target, overwrite = true)
            return
        }
        atomic(target) { temp ->
            BufferedInputStream(FileInputStream(source), 8 * 1024).use { input ->
                BufferedOutputStream(FileOutputStream(temp), 8 * 1024).use { out ->
                    read(input, source.length(), out)
                }
            }
        }
    }

    // --- byte streams --------------------------------------------------------------------

    /** Seals a stream. The caller manages closing [input] and [out]. */
    fun sealStream(input: InputStream, out: OutputStream) = write(input, out)

    /** Opens a stream. [size] is the length of the sealed stream, so that the last chunk is found. */
    fun openStream(input: InputStream, size: Long, out: OutputStream) = read(input, size, out)

    // --- inspection ----------------------------------------------------------------------

    /**
     * Is this file sealed?
     *
     * Whether it **opens** is a different question. [readable] is needed for that.
     */
    fun sealed(file: File): Boolean {
        // 27 bytes is the smallest sealed file: the header plus the tag of an empty chunk.
        if (!file.isFile || file.length() < HEADER + TAG_BYTES) return false
        val head = ByteArray(MAGIC.size)
        FileInputStream(file).use {
            if (it.readNBytes(head, 0, head.size) != head.size) return false
        }
        return head.contentEquals(MAGIC)
    }

    /** Does the file open with this key? Authenticates the first chunk. */
    fun readable(file: File): Boolean {
        if (!sealed(file)) return false
        return try {
            RandomAccessFile(file, "r").use { access ->
                val header = ByteArray(HEADER).also { access.readFully(it) }
                // Only chunk 0 is decrypted, and later chunks are not checked here. A file with a
                // single chunk is checked under the last flag.
                chunk(access, header, 0, chunkCount(file.length()), file.length())
            }
            true
        } catch (unreadable: SealedFileException) {
            false
        }
    }

    /** The size of the plain content, without opening it. */
    fun length(file: File): Long =
        if (sealed(file)) plainSize(file.length()) else file.length()

    /**
     * The SHA-256 of the plain content.
     *
     * Sealing always changes the bytes, so the hash is taken over what the file opens to.
     */
    fun sha256(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val sink = object : OutputStream() {
            override fun write(b: Int) = digest.update(b.toByte())
            override fun write(b: ByteArray, off: Int, len: Int) = digest.update(b, off, len)
        }
        // Plain files hash their raw bytes, so the same content gives the same hash whether it is
        // sealed or not.
        BufferedInputStream(FileInputStream(file), 8 * 1024).use { input ->
            if (sealed(file)) read(input, file.length(), sink)
            else input.copyTo(sink, CHUNK)
        }
        return digest.digest()
    }

    // --- ranges ----------------------------------------------------------------------------

    /**
     * Reads [length] bytes of the plain content starting at [offset].
     *
     * For sealed files this opens only the chunks that contain the range.
     *
     * Null when the range lies outside the content: fail clearly at the boundary, instead
     * of delivering a short read.
     */
    fun read(file: File, offset: Long, length: Int): ByteArray? {
        if (!sealed(file)) {
            if (offset < 0 || length < 0 || offset + length > file.length()) return null
            return RandomAccessFile(file, "r").use { access ->
                access.seek(offset)
                ByteArray(length).also { access.readFully(it) }
            }
        }
        val total = plainSize(file.length())
        if (offset < 0 || length < 0 || offset + length > total) return null
        // Returns before first and last are worked out, so no chunk is opened for an empty range.
        if (length == 0) return ByteArray(0)

        val chunks = chunkCount(file.length())
        val first = offset / CHUNK
        // Example: offset 70000 and length 100000 cover chunks 1 to 2. That is bytes 4464 to the
        // end of chunk 1, then bytes 0 until 38928 of chunk 2.
        val last = (offset + length - 1) / CHUNK
        val out = ByteArrayOutputStream(length)

        RandomAccessFile(file, "r").use { access ->
            val header = ByteArray(HEADER).also { access.readFully(it) }
            for (index in first..last) {
                val plain = chunk(access, header, index, chunks, file.length())
                val from = if (index == first) (offset - index * CHUNK).toInt() else 0
                val toExclusive = if (index == last) (offset + length - index * CHUNK).toInt() else plain.size
                out.write(plain, from, toExclusive - from)
            }
        }
        return out.toByteArray()
    }

    /**
     * Appends [bytes] to a sealed, growing file without rewriting the part that already exists.
     *
     * Only a non-empty file that ends on a chunk boundary is extended in place. Any other
     * file is re-sealed from scratch: slower, but always correct.
     */
    fun append(file: File, bytes: ByteArray) {
        if (!file.exists()) return writeBytes(file, bytes)
        // The existing plain content comes first, and the whole file is sealed from then on.
        if (!sealed(file)) return writeBytes(file, file.readBytes() + bytes)

        val size = file.length()
        val plain = plainSize(size)
        // Only when the last chunk is full can new data start a fresh chunk and still keep every
        // earlier chunk at exactly CHUNK bytes. A partial last chunk would have to grow.
        if (plain != 0L && plain % CHUNK == 0L) {
            // An empty append would otherwise re-seal the last chunk and add an empty one for
            // nothing.
            if (bytes.isEmpty()) return
            val chunks = chunkCount(size)
            RandomAccessFile(file, "rw").use { access ->
                val header = ByteArray(HEADER).also { access.readFully(it) }

                // The last chunk is full but marked as the last one. Decrypt it, cut it
                // off and seal it again as an ordinary chunk, then append the rest.
                val lastIndex = chunks - 1
                val partial = chunk(access, header, lastIndex, chunks, size)
                // Drops the old last chunk so that the re-sealed one takes its place at the same
                // offset.
                access.setLength(HEADER + lastIndex * SEALED_CHUNK)
                access.seek(HEADER + lastIndex * SEALED_CHUNK)
                // Same bytes under a new nonce, because the last flag is now 0. Here partial
                // always holds CHUNK bytes.
                access.write(encrypt(header, lastIndex, last = false, partial, 0, partial.size))

                var index = chunks
                var offset = 0
                do {
                    val take = minOf(CHUNK, bytes.size - offset)
                    // Exactly one chunk in this loop is flagged last, and every chunk before it
                    // holds CHUNK bytes.
                    val isLast = offset + take >= bytes.size
                    access.write(encrypt(header, index, isLast, bytes, offset, take))
                    offset += take
                    index++
                } while (!isLast)
            }
        } else {
            // Re-sealing through writeBytes draws a new prefix, so the whole file gets new nonces.
            writeBytes(file, open(file.readBytes()) + bytes)
        }
    }

    /** Decrypts the chunk at [index]. */
    private fun chunk(
        access: RandomAccessFile,
        header: ByteArray,
        index: Long,
        chunks: Long,
        size: Long,
    ): ByteArray {
        val offset = HEADER + index * SEALED_CHUNK
        // Only the last chunk can be shorter, and it runs to the end of the file.
        val length = if (index == chunks - 1) (size - offset).toInt() else SEALED_CHUNK
        val sealed = ByteArray(length)
        access.seek(offset)
        access.readFully(sealed)
        return decrypt(header, index, index == chunks - 1, sealed)
    }

    // --- internal --------------------------------------------------------------------------

    private fun write(input: InputStream, out: OutputStream) {
        val prefix = ByteArray(PREFIX).also(random::nextBytes)
        val header = MAGIC + prefix
        out.write(header)

        val buffer = ByteArray(CHUNK)
        var index = 0L
        var length = fill(input, buffer)
        while (true) {
            // One chunk ahead: only thus do we know that a chunk is the last one before
            // it is written — and only the last chunk says so.
            val following = ByteArray(CHUNK)
            // A short fill means the stream already reported its end, so nothing is read past it.
            // A full buffer followed by an empty read makes the full one the last chunk. Empty
            // input writes a single chunk made only of the 16-byte tag.
            val followingLength = if (length == CHUNK) fill(input, following) else 0
            val last = followingLength == 0
            out.write(encrypt(header, index, last, buffer, 0, length))
            if (last) break
            following.copyInto(buffer)
            length = followingLength
            index++
        }
    }

    private fun read(input: InputStream, size: Long, out: OutputStream) {
        val header = ByteArray(HEADER)
        // Only the first four bytes are compared. The other seven are the prefix.
        if (input.readNBytes(header, 0, HEADER) != HEADER || !header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            throw SealedFileException("not a sealed file")
        }
        // [size] decides which chunk is last and so which nonce flag applies. Bytes after [size]
        // are left unread.
        val chunks = chunkCount(size)
        for (index in 0 until chunks) {
            val length = if (index == chunks - 1) {
                (size - HEADER - index * SEALED_CHUNK).toInt()
            } else {
                SEALED_CHUNK
            }
            val sealed = ByteArray(length)
            if (input.readNBytes(sealed, 0, length) != length) {
                throw SealedFileException("the file was cut")
            }
            out.write(decrypt(header, index, index == chunks - 1, sealed))
        }
    }

    private fun encrypt(header: ByteArray, index: Long, last: Boolean, bytes: ByteArray, offset: Int, length: Int): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, nonce(header, index, last)))
        cipher.updateAAD(header)
        return cipher.doFinal(bytes, offset, length)
    }

    private fun decrypt(header: ByteArray, index: Long, last: Boolean, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, nonce(header, index, last)))
        cipher.updateAAD(header)
        return try {
            cipher.doFinal(sealed)
        } catch (unreadable: AEADBadTagException) {
            // Only a failed tag check becomes a SealedFileException. Other cipher errors pass
            // through.
            throw SealedFileException("the file was changed or belongs to another key", unreadable)
        }
    }

    /** Stages into a temp file in [target]'s directory, then moves it over [target] atomically. */
    private fun atomic(target: File, block: (File) -> Unit) {
        target.parentFile?.mkdirs()
        // The dot name and nanoTime keep the staging file apart from [target] and make a clash
        // with another write to it unlikely.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.seal")
        try {
            block(temp)
            // ATOMIC_MOVE works only within one file store, which is why the temp file sits beside
            // [target].
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failure
            // it removes the staged bytes.
            temp.delete()
        }
    }

    companion object {
        const val KEY_BYTES = 32

        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BYTES = 16
        private const val TAG_BITS = TAG_BYTES * 8

        const val CHUNK = 64 * 1024

        private const val PREFIX = 7
        private val MAGIC = byteArrayOf('A'.code.toByte(), 'P'.code.toByte(), 'S'.code.toByte(), '1'.code.toByte())
        private val HEADER = MAGIC.size + PREFIX

        private const val SEALED_CHUNK = CHUNK + TAG_BYTES

        /**
         * 96 bits: 7 random bytes, 4 bytes chunk counter, 1 byte "this is the last chunk".
         *
         * GCM gives privacy and — here more importantly — authenticity. Whoever changes
         * one byte of the file, removes a chunk or gives a chunk the wrong position, gets
         * that found out.
         */
        private fun nonce(header: ByteArray, index: Long, last: Boolean): ByteArray {
            // The counter gets four bytes, so a file holds at most 2^32 chunks of 64 KiB. putInt
            // writes the low 32 bits, so an index above Int.MAX_VALUE still lands as its unsigned
            // value.
            require(index in 0..UInt.MAX_VALUE.toLong()) { "the file is too large" }
            return ByteBuffer.allocate(12)
                .put(header, MAGIC.size, PREFIX)
                .putInt(index.toInt())
                .put(if (last) 1.toByte() else 0.toByte())
                .array()
        }

        fun isSealed(bytes: ByteArray): Boolean =
            bytes.size >= HEADER + TAG_BYTES && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)

        fun sealedSize(plain: Long): Long {
            // Empty content still has one chunk, made of the tag alone. Example: 0 gives 11 + 0 +
            // 16 = 27; 65536 gives 65563; 65537 gives two chunks, so 11 + 65537 + 32 = 65580.
            val chunks = if (plain == 0L) 1L else (plain + CHUNK - 1) / CHUNK
            return HEADER + plain + chunks * TAG_BYTES
        }

        fun plainSize(sealed: Long): Long {
            val chunks = chunkCount(sealed)
            return sealed - HEADER - chunks * TAG_BYTES
        }

        private fun chunkCount(sealed: Long): Long {
            val body = sealed - HEADER
            // Even the smallest sealed file carries one tag after the 11-byte header.
            if (body < TAG_BYTES) throw SealedFileException("the file was cut")
            // Rounds up, so a last chunk shorter than SEALED_CHUNK still counts. Example: 65580
            // bytes leave a body of 65569, which is two chunks; 65563 leave 65552, which is one.
            return (body + SEALED_CHUNK - 1) / SEALED_CHUNK
        }

        /** Fills [buffer] as far as possible. The return value is the length of what was read. */
        private fun fill(input: InputStream, buffer: ByteArray): Int {
            var offset = 0
            while (offset < buffer.size) {
                val read = input.read(buffer, offset, buffer.size - offset)
                if (read < 0) break
                offset += read
            }
            return offset
        }
    }
}
