/*
 * Extracts plain text from a .docx zip: it finds the main part through the package relationships
 * or the default path, converts it, then appends footnotes and endnotes when present. Nonblank
 * parts are joined by blank lines and their hidden counts summed; null means the zip or main part
 * could not be read.
 */
package com.dralevo.aparte.core.documents

/**
 * Plain text out of a .docx: the main document part, then its footnotes
 * and endnotes.
 */
object Docx {
    fun read(bytes: ByteArray): Extracted? {
        val entries = Zip.entries(bytes) ?: return null
        val byName = entries.associateBy { it.name }
        // The part the package points at, else the conventional location.
        val main = mainPart(bytes, byName)?.let { byName[it] }
            ?: byName[DEFAULT_MAIN]
            ?: return null

        // An unreadable main part fails the whole document, while unreadable note parts below are
        // simply skipped.
        val body = Zip.read(bytes, main, FileLimits.MAX_UNZIPPED_BYTES)
            ?.decodeToString()
            ?: return null

        val parts = mutableListOf(WordXml.text(body))
        for (note in NOTES) {
            byName[note]
                ?.let { Zip.read(bytes, it, FileLimits.MAX_UNZIPPED_BYTES) }
                ?.let { parts += WordXml.text(it.decodeToString()) }
        }

        // Blank parts are dropped so they add no separator, but their hidden counts still go into
        // the sum.
        val text = parts.map { it.text }.filter { it.isNotBlank() }.joinToString("\n\n")
        return Extracted(text, hidden = parts.sumOf { it.hidden })
    }

    /** The document part the package itself points at. */
    private fun mainPart(bytes: ByteArray, byName: Map<String, ZipEntry>): String? {
        val rels = byName[RELATIONSHIPS] ?: return null
        val xml = Zip.read(bytes, rels, FileLimits.MAX_UNZIPPED_BYTES)?.decodeToString() ?: return null
        var target: String? = null
        Xml.scan(xml) { event ->
            if (target == null &&
                event is XmlEvent.Start &&
                Xml.local(event.name) == "Relationship"
            ) {
                val type = event.attribute("Type").orEmpty()
                if (type.endsWith(OFFICE_DOCUMENT)) target = event.attribute("Target")
            }
        }
        // Zip entry names carry no leading slash, so "/word/document.xml" becomes
        // "word/document.xml".
        return target?.trimStart('/')
    }

    private const val DEFAULT_MAIN = "word/document.xml"
    private const val RELATIONSHIPS = "_rels/.rels"
    private const val OFFICE_DOCUMENT = "/officeDocument"
    private val NOTES = listOf("word/footnotes.xml", "word/endnotes.xml")
}
