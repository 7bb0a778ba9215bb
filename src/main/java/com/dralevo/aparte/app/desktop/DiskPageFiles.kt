package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.SealedFiles
import com.dralevo.aparte.core.storage.PageFiles
import java.io.File

/**
 * Markdown files on disk for the desktop Notes screen, kept in [dir] and
 * read and written through a [DiskFolder].
 */
class DiskPageFiles(
    val dir: File,
    val seal: SealedFiles? = null,
) : PageFiles {
    /** The sealing decoration shared with DiskFolder — see [DiskFolder]. */
    private val folder = DiskFolder(dir, seal)

    override fun read(name: String): String? = folder.read(name)

    override fun write(name: String, text: String) = folder.write(name, text)

    override fun delete(name: String) {
        folder.delete(name)
        // Drop a note's attachment dir (<dir>/<uid>/) with it. Guarded: for
        // a name like "uid.md" this is exactly "<dir>/uid/"; for anything
        // else it's a different path and nothing is touched.
        val attachments = File(dir, name.removeSuffix(MARKDOWN))
        // A name holding a separator, such as "a/b.md", gives a File named "b", not "a/b". The
        // check then fails and nothing is deleted.
        if (name.endsWith(MARKDOWN) && attachments.name == name.removeSuffix(MARKDOWN) && attachments.isDirectory) {
            attachments.deleteRecursively()
        }
    }

    override fun clear() = folder.clear()

    /** Where a note's image attachments live — beside the file, one folder
     *  per note. */
    fun attachments(uid: String): File {
        val folder = File(dir, uid)
        // Empty uids, uids starting with a dot (".", "..", hidden names) and uids containing a
        // separator are rejected, keeping the folder one level under dir.
        require(uid.isNotEmpty() && !uid.startsWith(".") && folder.name == uid) { "invalid page" }
        return folder
    }

    private companion object {
        const val MARKDOWN = ".md"
    }
}
