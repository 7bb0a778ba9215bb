package com.dralevo.aparte.core.secrets.vault

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * A backup is one file: a small unencrypted text header, then the encrypted zip of the vault
 * directory. Zipping happens on disk, so a large vault never has to fit in memory.
 *
 * The header carries the KDF cost and salt in clear. That is safe: a passphrase guess still costs
 * a full Argon2id run.
 *
 *     line 1   APB1
 *     line 2   a2id:<memoryKiB>:<iterations>:<parallelism>:<salt-b64>
 *     line 3   the vault key, wrapped under the backup key
 *     rest     the zip, sealed to the backup
 */
object BackupFile {

    const val EXTENSION = "aparte"
    private const val MAGIC = "APB1"
    private const val KDF = "a2id"
    private const val SALT = 16
    private const val SLOT = "backup"

    /**
     * Write a backup of [entries] — vault-relative path to file — to [target], readable with
     * [passphrase]. [dek] is written under the backup key, so [passphrase] is the only key to it.
     */
    fun write(
        target: File,
        passphrase: String,
        dek: ByteArray,
        entries: Map<String, File>,
        cost: PinCost = PinCost.DEFAULT,
        random: SecureRandom = SecureRandom(),
    ) {
        // Names are checked before any temporary file exists, so a bad entry leaves nothing
        // behind.
        entries.keys.forEach(::checkName)
        val salt = ByteArray(SALT).also(random::nextBytes)
        val (key, filesKey) = keys(passphrase, salt, cost)
        val header = buildString {
            appendLine(MAGIC)
            val b64 = Base64.getEncoder().encodeToString(salt)
            appendLine("$KDF:${cost.memoryKiB}:${cost.iterations}:${cost.parallelism}:$b64")
            appendLine(KeyWrap.wrap(dek, key, SLOT, random))
        }
        target.parentFile?.mkdirs()
        // Temporary files sit beside the target, in the same directory, so the final atomic move
        // stays within one file system.
        val zip = File(target.parentFile, ".${target.name}.${System.nanoTime()}.zip")
        val sealed = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp")
        try {
            ZipOutputStream(zip.outputStream().buffered()).use { out ->
                // Sorted, so entries are written in a stable order.
                for ((path, file) in entries.toSortedMap()) {
                    out.putNextEntry(ZipEntry(path))
                    file.inputStream().buffered().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            sealed.outputStream().buffered().use { out ->
                out.write(header.encodeToByteArray())
                zip.inputStream().buffered()
                    .use { SealedFiles(filesKey, random).sealStream(it, out) }
            }
            // In place of the target, whole or not at all.
            Files.move(sealed.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the sealed file is gone, and this delete does nothing.
            zip.delete()
            sealed.delete()
        }
    }

    /**
     * Unpack a backup into [into] and return the vault key. Files are checked to stay inside
     * [into], so a crafted backup cannot write anywhere else.
     *
     * @throws WrongPassphraseException if the passphrase is wrong.
     * @throws BackupFormatException if the file is not a readable backup.
     */
    fun read(source: File, passphrase: String, into: File): ByteArray {
        val (head, offset) = header(source)
        val cost = cost(head[1])
        // The salt is the last field. Standard Base64 has no colon, so the salt is never split.
        val salt = runCatching { Base64.getDecoder().decode(head[1].substringAfterLast(':')) }
            .getOrNull() ?: throw BackupFormatException("bad key line")
        val (key, filesKey) = keys(passphrase, salt, cost)
        // The wrapped key is the first thing the derived key opens, so a wrong passphrase shows up
        // here, before anything is unpacked.
        val dek = try {
            KeyWrap.unwrap(head[2], key, SLOT)
        } catch (wrong: DataVault.WrongKeyException) {
            throw WrongPassphraseException()
        }
        into.mkdirs()
        // The sealed part is opened to a temporary zip first, then unpacked from there.
        val zip = File(into, ".backup.${System.nanoTime()}.zip")
        try {
            source.inputStream().buffered().use { input ->
                input.skipNBytes(offset.toLong())
                zip.outputStream().buffered().use { out ->
                    SealedFiles(filesKey).openStream(input, source.length() - offset, out)
                }
            }
            ZipInputStream(zip.inputStream().buffered()).use { unzip(it, into) }
        } finally {
            zip.delete()
        }
        return dek
    }

    /** Whether [file] is one of ours. */
    fun isBackup(file: File): Boolean = runCatching { header(file) }.isSuccess

    private fun unzip(input: ZipInputStream, into: File) {
        val root = into.canonicalFile
        var entry = input.nextEntry
        while (entry != null) {
            // Directory entries are skipped, and folders are created from the file paths below
            // them.
            if (!entry.isDirectory) {
                checkName(entry.name)
                val out = File(root, entry.name).canonicalFile
                // Canonical paths resolve symlinks and "..". The trailing separator stops a
                // sibling such as "vault2" from passing as inside "vault".
                if (!out.path.startsWith(root.path + File.separator)) {
                    throw BackupFormatException("bad entry ${entry.name}")
                }
                out.parentFile?.mkdirs()
                out.outputStream().buffered().use(input::copyTo)
            }
            entry = input.nextEntry
        }
    }

    /**
     * The three newline-terminated header lines of [source], and how many bytes they were: the
     * header is read without touching the zip that follows it.
     */
    /**
     * Long enough for the magic, the key line and a wrapped key, with room, and still one small
     * read. Without a bound the header is whatever the file says it is, and a file that is all
     * newline is the whole thing, read into memory.
     */
    private const val MAX_HEADER = 4096

    private fun header(source: File): Pair<List<String>, Int> {
        val got = source.inputStream().use { it.readNBytes(MAX_HEADER) }
        val lines = mutableListOf<String>()
        var start = 0
        // Bytes, not decoded text, are counted, so start ends as the exact byte offset of the
        // sealed zip. The scan stops at the third newline.
        for (i in got.indices) if (got[i].toInt() == '\n'.code) {
            lines += got.copyOfRange(start, i).decodeToString()
            start = i + 1
            if (lines.size == 3) break
        }
        // All three newlines must fall within the first MAX_HEADER bytes, or the file is refused.
        if (lines.size != 3 || lines[0] != MAGIC || !lines[1].startsWith("$KDF:")) {
            throw BackupFormatException("not an Aparte backup")
        }
        return lines to start
    }

    /**
     * Refuses a cost that could stall the restore screen. The header is unencrypted, so the cost
     * it names is bounded before any key is derived from it.
     */
    private fun cost(line: String): PinCost {
        val parts = line.split(':')
        if (parts.size != 5) throw BackupFormatException("bad key line")
        val cost = runCatching {
            PinCost(parts[1].toInt(), parts[2].toInt(), parts[3].toInt())
        }.getOrNull() ?: throw BackupFormatException("bad key line")
        // Memory may run from 8 KiB to 4 GiB, which is 4 * 1024 * 1024 KiB.
        if (cost.memoryKiB !in 8..4 * 1024 * 1024 || cost.iterations !in 1..64 ||
            cost.parallelism !in 1..16
        ) throw BackupFormatException("bad cost")
        return cost
    }

    /** Two keys from one passphrase: one wraps the vault key, one seals the zip. */
    private fun keys(passphrase: String, salt: ByteArray, cost: PinCost): Pair<ByteArray, ByteArray> {
        // Argon2id runs once. HKDF with two different labels turns its output into two separate
        // keys.
        val root = Kdf.argon2id(passphrase, salt, cost)
        return Kdf.hkdf(root, "aparte-backup-key-v1".encodeToByteArray()) to
            Kdf.hkdf(root, "aparte-backup-files-v1".encodeToByteArray())
    }

    /**
     * Names must be relative and use only "/": "notes/a.txt" passes, while "../x", "a//b" and
     * "a\b" are refused.
     */
    private fun checkName(name: String) {
        val parts = name.split('/')
        val bad = name.isEmpty() || name.startsWith("/") || '\\' in name ||
            parts.any { it.isEmpty() || it == "." || it == ".." }
        if (bad) throw BackupFormatException("bad entry $name")
    }
}
