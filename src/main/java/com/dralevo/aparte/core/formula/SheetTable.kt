package com.dralevo.aparte.core.formula

/**
 * A pipe table of a note, with the heading above it as its title.
 */
data class SheetTable(
    /** The last heading above the table, or null if there is none. */
    val title: String?,
    val header: List<String>,
    val rows: List<SheetRow>,
    /** First and last line of the pipe block. */
    val firstLine: Int,
    val lastLine: Int,
) {
    /** The four-digit year written in the title, or null if it has none. */
    val year: Int? get() = title?.let { YEAR.find(it)?.value?.toInt() }

    /** The index of the header cell whose key matches [name], or null. */
    fun column(name: String): Int? {
        val key = Sheet.key(name)
        // The first column with a matching key wins; an empty header never matches.
        return header.indexOfFirst { Sheet.key(it) == key }.takeIf { it >= 0 }
    }

    /**
     * For `Budget 2019-2020` the first match gives 2019; digits inside a longer number never
     * match.
     */
    private companion object {
        /** A 19xx or 20xx year standing as a word of its own. */
        val YEAR = Regex("""\b(19|20)\d{2}\b""")
    }
}
