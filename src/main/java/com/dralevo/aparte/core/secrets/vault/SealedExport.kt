/*
 * Packs a map of names to text into a zip and writes it to a file, either as the bare zip or as a
 * two-line text header followed by a sealed stream keyed from a passphrase. On write, zip builds
 * the archive and the header records the Argon2id cost and a fresh random salt. SealedFiles then
 * seals the zip bytes into a temporary file, which is moved over the target. On read, header
 * parses and range-checks that text, key rebuilds the same key, and the bytes after the header are
 * opened and unzipped. isSealed only reports whether the header parses.
 */
package com.dralevo.aparte.core.secrets.vault

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Export-side format: a zip of the plaintext audit files, optionally
 * encrypted with a user passphrase.
 *
 * Sealed layout is self-describing:
 * ```
 * "APX1\na2id:<memoryKiB>:<iterations>:<parallelism>:<base64 salt>\n" || sealed stream
 * ```
 */
public object SealedExport {
    public const val EXTENSION: String = "aparteaudit"
    private const val MAGIC: String = "APX1"
    private const val KDF: String = "a2id"
    private const val SALT = 16
    /**
     * The header must fit in the first 1024 bytes; a longer key line is cut short and then fails
     * the parse checks.
     */
    private const val MAX_HEADER = 1024

    /** Archive plaintext `files` (name → UTF-8 text) as a zip, sorted
     *  by name for deterministic output. */
    public fun zip(files: Map<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in files.entries.sortedBy { it.key }) {
                // Throws IllegalArgumentException for an empty name, any path separator, "." or
                // "..", so every entry stays flat and matches what unzip accepts.
                require(name.isNotEmpty() && !name.contains('/') && !name.contains('\\') &&
                    name != "." && name != "..")
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.encodeToByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    public fun unzip(bytes: ByteArray): Map<String, String> {
        val files = linkedMapOf<String, String>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Only flat file entries are accepted: no directories, no path separators.
                if (entry.isDirectory || entry.name.contains('/') || entry.name.contains('\\'))
                    throw BackupFormatException("bad entry ${entry.name}")
                // readBytes stops at the end of the current entry; a repeated name overwrites the
                // earlier text.
                files[entry.name] = zip.readBytes().decodeToString()
            }
        }
        return files
    }

    /** Write `files` to `target`, optionally sealed under `passphrase`. */
    public fun write(
        target: File,
        files: Map<String, String>,
        passphrase: String?,
        cost: PinCost = PinCost.DEFAULT,
        random: SecureRandom = SecureRandom(),
    ) {
        target.parentFile?.mkdirs()
        // The temp file sits beside the target, so the atomic move stays on one filesystem;
        // nanoTime keeps concurrent writes from sharing a name.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp")
        try {
            val zipBytes = zip(files)
            BufferedOutputStream(FileOutputStream(temp)).use { out ->
                if (passphrase == null) {
                    out.write(zipBytes)
                } else {
                    val salt = ByteArray(SALT).also { random.nextBytes(it) }
                    val b64 = Base64.getEncoder().encodeToString(salt)
                    out.write(("$MAGIC\n$KDF:${cost.memoryKiB}:${cost.iterations}:" +
                        "${cost.parallelism}:$b64\n").encodeToByteArray())
                    SealedFiles(key(passphrase, salt, cost), random)
                        .sealStream(zipBytes.inputStream(), out)
                }
            }
            // The move runs only after use has closed the stream, so the target never holds a
            // partial export; an existing file is replaced.
            Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path is gone and delete does nothing; after a
            // failure it removes the partial file.
            temp.delete()
        }
    }

    /** Whether `file` is a sealed (passphrase) export. */
    public fun isSealed(file: File): Boolean =
        runCatching { header(file) }.isSuccess

    /** Open a sealed export, returning its plaintext files.
     *  @throws WrongPassphraseException a wrong passphrase, or the sealed
     *          payload could not be opened.
     *  @throws BackupFormatException   not a sealed export. */
    public fun read(source: File, passphrase: String): Map<String, String> {
        // Header errors are thrown before the try, so an unsealed file reports
        // BackupFormatException, not a wrong passphrase.
        val (cost, salt, offset) = header(source)
        val zip = ByteArrayOutputStream()
        try {
            BufferedInputStream(FileInputStream(source)).use { input ->
                input.skipNBytes(offset.toLong())
                // The sealed length is the file size minus the header, e.g. a 5000-byte file with
                // a 60-byte header gives 4940.
                SealedFiles(key(passphrase, salt, cost))
                    .openStream(input, source.length() - offset, zip)
            }
        } catch (_: Exception) {
            // Any failure, including a damaged payload, is reported as a wrong passphrase, and the
            // cause is dropped.
            throw WrongPassphraseException()
        }
        // unzip runs outside the try, so bad entries surface as BackupFormatException.
        return unzip(zip.toByteArray())
    }

    private fun header(source: File): Triple<PinCost, ByteArray, Int> {
        val head = FileInputStream(source).use { it.readNBytes(MAX_HEADER) }
        val lines = head.decodeToString().split('\n')
        if (lines.size < 3 || lines[0] != MAGIC || !lines[1].startsWith("$KDF:"))
            throw BackupFormatException("not an Aparte audit export")
        val parts = lines[1].split(':')
        if (parts.size != 5) throw BackupFormatException("bad key line")
        val cost = runCatching {
            PinCost(parts[1].toInt(), parts[2].toInt(), parts[3].toInt())
        }.getOrElse { throw BackupFormatException("bad key line") }
        // These bounds are checked before Argon2id runs, so a header cannot ask for more than
        // 4,194,304 KiB (4 GiB) of memory, 64 passes or 16 lanes.
        if (cost.memoryKiB !in 8..4_194_304 || cost.iterations !in 1..64 ||
            cost.parallelism !in 1..16)
            throw BackupFormatException("bad cost")
        // Counts UTF-8 bytes, not characters: "APX1\n" alone is 5 bytes.
        val offset = (lines[0] + "\n" + lines[1] + "\n").encodeToByteArray().size
        val salt = runCatching { Base64.getDecoder().decode(parts[4]) }
            .getOrElse { throw BackupFormatException("bad key line") }
        return Triple(cost, salt, offset)
    }

    /**
     * read must derive the key with the same Argon2id salt and cost and the same HKDF label that
     * write used, or opening fails.
     */
    private fun key(passphrase: String, salt: ByteArray, cost: PinCost): ByteArray =
        Kdf.hkdf(Kdf.argon2id(passphrase, salt, cost),
            "aparte-audit-export-v1".encodeToByteArray())
}
