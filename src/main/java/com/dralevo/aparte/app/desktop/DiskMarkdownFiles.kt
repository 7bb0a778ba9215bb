package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.feature.notes.MarkdownFiles
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A `.md` is just a file on the user's disk. [read] returns its bytes; only
 * regular files no larger than [limit] are read, anything else yields null.
 */
class DiskMarkdownFiles(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val limit: Long = MAX_BYTES,
    private val errors: ErrorReports = ErrorReports.shared,
) : MarkdownFiles {
    override suspend fun read(path: String): ByteArray? = withContext(io) {
        runCatching {
            val file = File(path)
            if (!file.isFile || file.length() > limit) null else file.readBytes()
        }.onFailure { errors.report(ErrorArea.FILE_READ, ErrorKind.UNEXPECTED) }.getOrNull()
    }

    override suspend fun beside(path: String, relative: String): String? = withContext(io) {
        // Relative to the opened note's folder, like a markdown link means —
        // and nowhere outside it: a note cannot ask for another file's path.
        val directory = File(path).absoluteFile.parentFile ?: return@withContext null
        // Canonical form resolves ".." and symlinks, so the containment test below sees where the
        // file really is. A path that cannot be resolved yields null.
        val asked = runCatching { File(directory, relative).canonicalFile }.getOrNull()
            ?: return@withContext null
        val inside = runCatching { directory.canonicalFile }.getOrNull()
            ?: return@withContext null
        // Path.startsWith compares whole name elements, so a sibling folder like "notes-old" never
        // counts as inside "notes".
        if (asked.isFile
                && asked.toPath().startsWith(inside.toPath())) asked.path else null
    }

    private companion object {
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes.
         */
        const val MAX_BYTES = 5L * 1024 * 1024
    }
}
