package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.AttachmentKind
import com.dralevo.aparte.ai.llm.LlmAttachment
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.common.localized

/**
 * Deciding which attached files reach the model, how large they may be, and what they cost in tokens.
 */
object NoteFiles {

    const val MAX_FILES = 5
    const val MAX_IMAGE_BYTES = 5242880L
    const val MAX_PDF_BYTES = 10485760L
    /**
     * 20 × 1024 × 1024. The "20 MB" in the over-limit message must stay in step with this.
     */
    const val MAX_TOTAL_BYTES = 20971520L
    const val IMAGE_TOKENS = 1600
    const val PDF_TOKENS_PER_STEP = 2000
    const val PDF_STEP_BYTES = 102400L
    private const val MIN_STEM = 3
    private val IMAGES = mapOf(
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
    )

    /** Words naming an image, in Portuguese and English. */
    private val IMAGE_WORDS = setOf(
        "imagem", "imagens", "foto", "fotos", "print", "prints", "figura", "image", "picture", "photo", "screenshot"
    )

    /** Words naming a PDF. */
    private val PDF_WORDS: Set<String> = setOf("pdf")

    /** Words naming an attachment without saying which kind, in both languages. */
    private val ANY_WORDS = setOf("anexo", "arquivo", "attachment", "file")

    private val WORD = Regex("""[\p{L}\p{N}]+""")

    /** Whether the connection's model receives attachments. */
    fun reads(connection: ProviderConnection): Boolean =
        when (connection.kind) {
            ProviderKind.ANTHROPIC -> true
            ProviderKind.OPENAI_COMPATIBLE -> connection.kind.official(connection.baseUrl)
            ProviderKind.APPLE_INTELLIGENCE -> false
        }

    /** Null for any file the AI can't read. */
    fun kind(name: String): AttachmentKind? = when (name.extension()) {
        "pdf" -> AttachmentKind.PDF
        in IMAGES -> AttachmentKind.IMAGE
        else -> null
    }

    fun mediaType(name: String): String? = when (kind(name)) {
        null -> null
        AttachmentKind.PDF -> "application/pdf"
        AttachmentKind.IMAGE -> IMAGES[name.extension()]
    }

    fun limit(kind: AttachmentKind): Long = when (kind) {
        AttachmentKind.PDF -> MAX_PDF_BYTES
        AttachmentKind.IMAGE -> MAX_IMAGE_BYTES
    }

    /**
     * The files a request is sent with: the ones attached now, plus any already in the note that the
     * request asks for, by name or by what it is. A word for a kind ("o arquivo" / "the file", "pdf",
     * "image") picks a file only when it is the single readable one of that kind.
     */
    fun chosen(request: String, attachedNow: List<String>, inNote: List<String>): List<String> {
        val lower = request.lowercase()
        val words = WORD.findAll(lower).map { it.value }.toSet()
        // Files attached now are left out, so they never count toward the "single readable one" a
        // kind word needs, and never appear twice.
        val fromNote = inNote.distinct() - attachedNow.toSet()
        // singleOrNull gives null for none or several, so a kind word picks nothing when two PDFs
        // are in the note.
        val onlyPdf = fromNote.filter { kind(it) != null }.filter { kind(it) == AttachmentKind.PDF }.singleOrNull()
            ?.takeIf { words.any { it in PDF_WORDS } }
        val onlyImage = fromNote.filter { kind(it) != null }.filter { kind(it) == AttachmentKind.IMAGE }.singleOrNull()
            ?.takeIf { words.any { it in IMAGE_WORDS } }
        // This counts PDFs and images together, so a note with one of each gives no match for
        // "file".
        val onlyFile = fromNote.filter { kind(it) != null }.singleOrNull()
            ?.takeIf { words.any { it in ANY_WORDS } }
        val named = fromNote.filter {
            named(lower, words, it) || listOf(onlyPdf, onlyImage, onlyFile).any { which -> which == it }
        }
        // Files attached now come first, in their order. Duplicates in either list are dropped.
        return (attachedNow.distinct() + named).distinct()
    }

    /** Estimated token cost: a flat amount per image, and per started step of decoded bytes for a PDF. */
    fun tokens(file: LlmAttachment): Int = when (file.kind) {
        AttachmentKind.IMAGE -> IMAGE_TOKENS
        // Decoded bytes are estimated as three quarters of the base64 length, and the +1 charges a
        // started step in full: 204,800 bytes gives 204800 / 102400 + 1 = 3 steps, or 6000 tokens,
        // and an empty PDF still costs 2000.
        AttachmentKind.PDF -> ((file.base64.length * 3L / 4 / PDF_STEP_BYTES + 1) * PDF_TOKENS_PER_STEP).toInt()
    }

    /** Which files weren't read and why, grouped by reason; null when nothing was skipped. */
    fun skipped(skips: List<FileSkip>): String? {
        if (skips.isEmpty()) return null
        // Groups keep the order in which each reason first appears in skips.
        val parts = skips.groupBy { it::class }.map { (_, group) ->
            val names = group.joinToString(", ") { it.name }
            when (group.first()) {
                is FileSkip.Unreadable -> localized("$names, que a IA não lê", "$names, which the AI can't read")
                is FileSkip.TooBig -> localized("$names, grande demais", "$names, too large")
                is FileSkip.OverLimit -> localized("$names, além do limite de $MAX_FILES arquivos e 20 MB", "$names, past the limit of $MAX_FILES files and 20 MB")
                is FileSkip.NoText -> localized("$names, sem texto para ler", "$names, with no text to read")
            }
        }
        return localized("Não li: ", "I didn't read: ") + parts.joinToString("; ") + "."
    }

    /** Said when the model can't read attachments and the answer came from the note's text alone. */
    val NOT_READ: String
        get() = localized(
            "Este modelo não lê anexos; respondi só pelo texto da nota.",
            "This model doesn't read attachments; I answered from the note's text only.",
        )

    private fun named(lower: String, words: Set<String>, name: String): Boolean {
        val full = name.lowercase()
        // Both sides are lowercased, so a full name matches anywhere in the request, in any case.
        if (full in lower) return true
        val stem = full.substringBeforeLast('.')
        // Stems under three letters never match, since they would turn up in almost any request.
        if (stem.length < MIN_STEM) return false
        // A one-word stem must appear as a whole word; a longer stem is matched as a phrase.
        return if (WORD.findAll(stem).count() == 1) stem in words else stem in lower
    }

    /**
     * A name without a dot gives an empty extension, which kind() maps to null.
     */
    private fun String.extension() = substringAfterLast('.', "").lowercase()

}
