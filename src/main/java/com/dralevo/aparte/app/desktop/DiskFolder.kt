package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FileFolder
import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.sync.SyncFolder
import java.io.File

/**
 * A local flat directory of plain-text files, usable both as a [FileFolder] and as a [SyncFolder].
 * Unsealed writes go to a hidden temp file in the same directory and are renamed into place,
 * falling back to a direct write if the rename fails.
 */
class DiskFolder(
    val dir: File,
    /**
     * When set, every write is sealed through [SealedFiles] and reads are decrypted through it;
     * null keeps the folder plaintext.
     */
    private val seal: SealedFiles? = null,
) : FileFolder, SyncFolder {

    override fun read(): Map<String, String> =
        dir.listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") && (it.name.endsWith(".md") || it.name.endsWith(".json")) }
            .associate { it.name to text(it) }

    override fun write(name: String, text: String) {
        val target = file(name)
        dir.mkdirs()
        // Sealed writes skip the temp-and-rename path entirely.
        seal?.let { sealed -> sealed.writeText(target, text); return }
        // The leading dot keeps the temp file out of read() and out of names accepted by file().
        // Keeping it in the same directory keeps the rename on one filesystem.
        val temp = File(dir, ".$name.tmp")
        temp.writeText(text)
        // The fallback write is not atomic, and the temp file is removed afterwards.
        if (!temp.renameTo(target)) { target.writeText(text); temp.delete() }
    }

    override fun delete(name: String) {
        val target = file(name)
        // Only an exact match in the listing counts, so a differently cased name is treated as
        // absent.
        if (dir.list()?.contains(name) == true) target.delete()
    }

    fun read(name: String): String? {
        val target = file(name)
        return if (target.isFile && dir.list()?.contains(name) == true) text(target) else null
    }

    /** Decrypted text when sealed and readable as such, else the plain file contents. */
    private fun text(file: File): String = (seal?.readText(file)) ?: file.readText()

    override fun modifiedAt(name: String): Long? {
        val target = file(name)
        return if (target.isFile && dir.list()?.contains(name) == true) target.lastModified() else null
    }

    /**
     * This removes the directory itself. The next write recreates it through mkdirs().
     */
    override fun clear() { dir.deleteRecursively() }

    /** Flat directories only — a name IS its path, so traversal and subfolders are structurally out. */
    private fun file(name: String): File {
        // A name with a separator resolves to a different last segment, e.g. "a/b.md" gives
        // "b.md", so it is rejected.
        require(name.isNotEmpty() && !name.startsWith(".") && !name.contains('\u0000') &&
            File(dir, name).name == name
        ) { "invalid file name" }
        return File(dir, name)
    }
}
