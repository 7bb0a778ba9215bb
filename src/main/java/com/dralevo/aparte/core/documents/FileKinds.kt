package com.dralevo.aparte.core.documents

/** Chosen by extension. */
object FileKinds {
    /**
     * A name with no dot gives "", and "a.tar.GZ" gives "gz".
     */
    fun extension(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    /**
     * Null means the extension matched no kind.
     */
    fun of(name: String): FileKind? = when {
        extension(name) in TEXT -> FileKind.TEXT
        extension(name) in CSV -> FileKind.CSV
        extension(name) == "rtf" -> FileKind.RTF
        extension(name) == "docx" -> FileKind.DOCX
        extension(name) == "doc" -> FileKind.DOC
        extension(name) == "pdf" -> FileKind.PDF
        extension(name) in IMAGES -> FileKind.IMAGE
        else -> null
    }

    /** The image type named by the file's extension. */
    fun imageType(name: String): String? = IMAGES[extension(name)]

    /** The image type, only when it is one of the formats that can be sent as is. */
    fun sendable(name: String): String? = imageType(name)?.takeIf { it in SENDABLE }

    /**
     * Here xml is read as plain text, not as Word.
     */
    private val TEXT = setOf("txt", "text", "md", "markdown", "mdown", "json", "log", "yaml", "yml", "xml")
    private val CSV = setOf("csv", "tsv")
    private val IMAGES = mapOf(
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "tif" to "image/tiff",
        "tiff" to "image/tiff",
        "bmp" to "image/bmp",
    )
    /**
     * HEIC, HEIF, TIFF and BMP are recognised as images, but sendable returns null for them.
     */
    private val SENDABLE = setOf("image/png", "image/jpeg", "image/gif", "image/webp")
}
