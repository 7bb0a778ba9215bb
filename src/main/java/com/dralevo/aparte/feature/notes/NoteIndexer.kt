package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.NoteChunk
import com.dralevo.aparte.core.storage.NoteIndexStore
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Keeps the note index in step with the page store: pages that are gone are forgotten, pages
// whose update time differs from the indexed one are indexed again, together with the text of
// their attached files (see [NoteAttachments]).
class NoteIndexer(
    private val pages: PageRepository,
    private val index: NoteIndexStore,
    // Without attachments, only the page text is indexed.
    private val attachments: NoteAttachments? = null,
) {
    private val lock = Mutex()
    suspend fun refresh() = lock.withLock {
        val all = pages.pages()
        val indexed = index.indexed()
        val live = all.map { it.id }.toSet()

        for (id in indexed.keys - live) index.forget(id)

        for (page in all) {
            if (indexed[page.id] != page.updatedAt) reindex(page)
        }
    }

    private suspend fun reindex(page: Page) {
        // The page's own chunks, followed by the chunks of each file it references, with the
        // line where the file is referenced.
        val body = pages.text(page.id).orEmpty()
        val text = NoteChunks.of(page.title, body)
        val files = NoteChunks.files(body).flatMap { (name, line) -> file(page, name, line) }

        index.replace(page.id, page.updatedAt, text + files)
    }

    // A file that is missing, too large or unreadable indexes as nothing; only cancellation
    // is passed on.
    private suspend fun file(page: Page, name: String, line: Int): List<NoteChunk> {
        val files = attachments ?: return emptyList()
        return try {
            // The length is asked before the bytes are: a file that cannot be indexed should not
            // be read just to be thrown away.
            val size = files.size(page.id, name) ?: return emptyList()
            if (size > 524288L) return emptyList()

            val bytes = files.bytes(page.id, name) ?: return emptyList()
            NoteChunks.file(page.title, name, line, bytes.decodeToString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
}
