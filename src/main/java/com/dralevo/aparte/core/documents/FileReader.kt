package com.dralevo.aparte.core.documents

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/** Largest file that is read at all. */
private const val MAX_BYTES: Long = 20L * 1024 * 1024

/** Most characters kept from one file. */
private const val MAX_CHARS: Int = 100_000
private const val PDF_MAX_PAGES = 300
private const val OCR_LINES_PER_PAGE = 30

/**
 * Turns one attached file into text the model can use, choosing the reader
 * by the file's kind. Problems come back as [FileRead.Failed]. Reading runs
 * in [work].
 *
 * The PDF, image and old `.doc` readers are plugged in; when one is left
 * out, that kind of file is reported as not readable here.
 */
class FileReader(
    private val pdf: PdfReader = PdfReader.None,
    private val ocr: ImageOcr = ImageOcr.None,
    private val doc: LegacyDocReader = LegacyDocReader.None,
    private val work: CoroutineContext = EmptyCoroutineContext,
) {

    /** Whether pictures can be read at all. */
    val readsImages: Boolean get() = ocr.available

    fun supports(name: String): Boolean = FileKinds.of(name) != null

    suspend fun read(name: String, bytes: ByteArray): FileRead {
        // An unknown extension fails with no kind, since none could be chosen.
        val kind = FileKinds.of(name)
            ?: return FileRead.Failed(name, null, FileProblem.UNSUPPORTED)
        // The size check comes before the empty check, so an over-limit file reports TOO_BIG. The
        // limit is 20 × 1024 × 1024 = 20,971,520 bytes.
        if (bytes.size > MAX_BYTES) return FileRead.Failed(name, kind, FileProblem.TOO_BIG)
        if (bytes.isEmpty()) return FileRead.Failed(name, kind, FileProblem.EMPTY)

        // With the default empty context, reading runs in the caller's own context.
        return withContext(work) {
            when (kind) {
                FileKind.DOCX -> Docx.read(bytes)?.let { text(name, kind, bytes.size.toLong(), it) }
                    ?: FileRead.Failed(name, kind, FileProblem.DAMAGED)
                FileKind.DOC -> legacyOrSay(name, bytes)
                FileKind.RTF -> text(name, kind, bytes.size.toLong(), Rtf.read(bytes))
                FileKind.TEXT, FileKind.CSV -> text(name, kind, bytes.size.toLong(), Extracted(PlainText.decode(bytes)))
                FileKind.PDF -> pdf(name, bytes)
                FileKind.IMAGE -> image(name, bytes)
            }
        }
    }

    /**
     * An old `.doc` needs a separate reader; without one the file is
     * reported as not readable here.
     */
    private suspend fun legacyOrSay(name: String, bytes: ByteArray): FileRead {
        // Availability is checked first so a missing reader reports NOT_HERE, not DAMAGED.
        if (!doc.available) return FileRead.Failed(name, FileKind.DOC, FileProblem.NOT_HERE)
        val extracted = doc.read(bytes) ?: return FileRead.Failed(name, FileKind.DOC, FileProblem.DAMAGED)
        return text(name, FileKind.DOC, bytes.size.toLong(), extracted)
    }

    private suspend fun pdf(name: String, bytes: ByteArray): FileRead {
        if (!pdf.available) return FileRead.Failed(name, FileKind.PDF, FileProblem.NOT_HERE)
        val read = pdf.read(bytes, PDF_MAX_PAGES, ocr, OCR_LINES_PER_PAGE)
            ?: return FileRead.Failed(name, FileKind.PDF, FileProblem.DAMAGED)
        if (read.locked) return FileRead.Failed(name, FileKind.PDF, FileProblem.LOCKED)

        val joined = read.texts
            .mapIndexedNotNull { index, page ->
                val clean = Clean.text(page).takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
                // a small marker per page so parts of the file can be found by page
                "[page ${index + 1}]\n$clean"
            }
            .joinToString("\n\n")
        // Every page was blank, or none came back, so the PDF had no usable text.
        if (joined.isBlank()) return FileRead.Failed(name, FileKind.PDF, FileProblem.NO_TEXT)

        // Page markers count toward the character budget because the cut happens after joining.
        val (kept, cut) = TextCut.cut(joined, MAX_CHARS)
        return FileRead.Read(
            FileText(
                name = name,
                kind = FileKind.PDF,
                size = bytes.size.toLong(),
                text = kept,
                pages = read.pages,
                readPages = read.texts.size.takeIf { it < read.pages },
                ocrPages = read.ocrPages,
                hidden = read.hidden,
                cut = cut,
            ),
        )
    }

    private suspend fun image(name: String, bytes: ByteArray): FileRead {
        // without OCR the picture is passed on with no text
        val recognised = if (ocr.available) ocr.read(bytes).orEmpty() else ""
        val clean = Clean.text(recognised)
        // an empty result is not a failure
        val (kept, cut) = TextCut.cut(clean, MAX_CHARS)
        return FileRead.Read(FileText(name, FileKind.IMAGE, bytes.size.toLong(), kept, cut = cut))
    }

    private fun text(name: String, kind: FileKind, size: Long, extracted: Extracted): FileRead {
        val clean = Clean.text(extracted.text)
        if (clean.isBlank()) {
            // distinguish a file with hidden content from a genuinely empty one
            return FileRead.Failed(name, kind, if (extracted.hidden > 0) FileProblem.NO_TEXT else FileProblem.EMPTY)
        }
        val (kept, cut) = TextCut.cut(clean, MAX_CHARS)
        return FileRead.Read(FileText(name, kind, size, kept, hidden = extracted.hidden, cut = cut))
    }
}
