package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.sync.SyncFile
import com.dralevo.aparte.core.sync.SyncNotes
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * A [SyncNotes] rooted at a folder on disk. When [seal] is given, file
 * contents go through it instead of being read and written directly.
 *
 * Unsealed writes land atomically: the bytes go to a temporary file that is
 * then renamed over the target, so a partial write is never visible.
 */
class DiskSyncNotes(
    val dir: File,
    private val seal: SealedFiles? = null,
) : SyncNotes {
    override fun files(): List<SyncFile> {
        // A missing or non-folder root lists nothing rather than failing.
        if (!dir.isDirectory) return emptyList()
        return dir.walkTopDown()
            .onEnter { folder ->
                // skip hidden folders, except the top-level staging folder and what is inside it
                folder == dir || !(folder.name.startsWith(".") && (folder.name != ".sync" || folder.parentFile != dir)) || inStaging(folder)
            }
            .filter { it.isFile && !it.name.startsWith(".") }
            .map {
                // Sealed files report the length from the seal, not the size on disk.
                SyncFile(it.relativeTo(dir).invariantSeparatorsPath, seal?.length(it) ?: it.length(), it.lastModified())
            }
            .filter { file ->
                val segments = file.path.split('/')
                // Only ".sync" may be a hidden first segment: "notes/a.md" and ".sync/x" pass,
                // ".cache/y" is dropped.
                !segments.first().startsWith(".") || segments.first() == ".sync"
            }
            .toList()
    }

    override fun read(path: String): ByteArray? = file(path).takeIf { it.isFile }?.let { f ->
        seal?.readBytes(f) ?: f.readBytes()
    }

    override fun read(path: String, offset: Long, length: Int): ByteArray? {
        val f = file(path).takeIf { it.isFile } ?: return null
        seal?.let { return it.read(f, offset, length) }
        // A range reaching past the end returns null instead of a short read; sealed reads skip
        // this check.
        if (offset < 0 || length < 0 || offset + length > f.length()) return null
        // random access so a ranged read does not load the whole file
        RandomAccessFile(f, "r").use { r ->
            r.seek(offset)
            return ByteArray(length).also { r.readFully(it) }
        }
    }

    override fun write(path: String, bytes: ByteArray) {
        val target = file(path)
        target.parentFile.mkdirs()
        seal?.let { it.writeBytes(target, bytes); return }
        // write-then-rename: a reader never sees half a file
        val tmp = File(target.parentFile, ".${target.name}.sync")
        tmp.writeBytes(bytes)
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    override fun append(path: String, bytes: ByteArray) {
        val target = file(path)
        target.parentFile.mkdirs()
        seal?.let { it.append(target, bytes); return }
        // Streaming append; an interrupted append leaves a partial file.
        FileOutputStream(target, true).use { it.write(bytes) }
    }

    override fun move(from: String, to: String) {
        val target = file(to)
        target.parentFile.mkdirs()
        Files.move(file(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    override fun delete(path: String) {
        val f = file(path)
        // A folder path removes its whole subtree; a missing path is a no-op.
        if (f.exists()) f.deleteRecursively()
    }

    override fun sha256(path: String): ByteArray? =
        file(path).takeIf { it.isFile }?.let { f ->
            seal?.let { s -> return s.sha256(f) }
            val digest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { input ->
                val buf = ByteArray(BUFFER)
                // Hashes in 64 KiB chunks until read returns -1 at end of stream.
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    digest.update(buf, 0, read)
                }
            }
            digest.digest()
        }

    /** Anything nested inside the staging folder. */
    private fun inStaging(folder: File): Boolean =
        folder.relativeTo(dir).invariantSeparatorsPath.startsWith(".sync/")

    /** Resolves a path to a file under [dir], rejecting traversal. */
    private fun file(path: String): File {
        val segments = path.split('/')
        require(
            path.isNotEmpty() && segments.none {
                // Empty segments (from a leading, trailing or doubled slash), "." and ".." are
                // rejected, so an absolute or escaping path never reaches File.
                it.isEmpty() || it == "." || it == ".." || '\u0000' in it
            },
        ) { "invalid path" }
        return File(dir, path)
    }

    private companion object {
        private const val BUFFER = 64 * 1024
    }
}
