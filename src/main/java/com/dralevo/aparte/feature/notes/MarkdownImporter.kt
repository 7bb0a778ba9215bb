package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.ImportedPage
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository

/**
 * Brings markdown notes into the app: each file becomes a note page, stamped
 * with where it came from, and the files it references that sit next to it
 * arrive as attachments.
 */
class MarkdownImporter(
    private val pages: PageRepository,
    private val attachments: NoteAttachments,
    private val files: MarkdownFiles,
    private val clock: WallClock,
    private val analytics: Analytics = NoOpAnalytics,
    /** Today's date, used in the origin stamp. */
    private val currentJournalDate: () -> String,
) : PageImports {

    override fun accepts(path: String): Boolean = MarkdownImport.isMarkdown(path)

    /**
     * Non-markdown paths are dropped without an error event. Failed files yield null and are
     * skipped, so the result can be shorter than paths.
     */
    override suspend fun import_(paths: List<String>, groupId: Long?): List<ImportedPage> =
        paths.filter { accepts(it) }.mapNotNull { one(it, groupId) }

    private suspend fun one(path: String, groupId: Long?): ImportedPage? {
        val bytes = files.read(path) ?: return failed()
        val name = MarkdownImport.fileName(path)
        val raw = MarkdownImport.decode(bytes)

        val title = MarkdownImport.title(name, raw)
        val body = MarkdownImport.withOrigin(raw, name, currentJournalDate())
        val kind = NoteKinds.of(body) ?: PageKind.PLAIN

        val page = pages.create(title, kind, groupId, body, clock.epochMillis())
            ?: return failed()

        // References are read from the raw text, so the origin stamp added to the body is never
        // scanned for files.
        val references = MarkdownImport.references(raw).mapNotNull { reference ->
            files.beside(path, reference)?.let { reference to it }
        }
        // With nothing to attach, the body stays as created.
        if (references.isEmpty()) return ImportedPage(page, name, files = 0)

        val kept = attachments.add(page.id, references.map { it.second })

        // Point each reference at the copy now owned by the page, and only
        // touch the stored body when something actually moved.
        val moved = references.map { it.first }.zip(kept).toMap()
        if (moved.isNotEmpty()) {
            pages.save(page.id, MarkdownImport.rewrite(body, moved), clock.epochMillis())
        }
        return ImportedPage(page, name, files = moved.size)
    }

    private fun failed(): ImportedPage? {
        analytics.track(
            AnalyticsEvent.AppError(
                area = ErrorArea.IMPORT,
                kind = ErrorKind.UNEXPECTED,
            ),
        )
        return null
    }
}
