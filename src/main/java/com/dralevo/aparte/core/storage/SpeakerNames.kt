package com.dralevo.aparte.core.storage

/** Packing and parsing of stored speaker names and evidence seqs. */
object SpeakerNames {
    // Longest name kept by [clean].
    const val MAX = 40

    /** Join the names with newlines; null when the result is empty. */
    fun encode(names: List<String>): String? = names.joinToString(separator = "\n").takeIf { it.isNotEmpty() }

    /** Split a stored names value on newlines, dropping blank entries. */
    fun decode(value: String?): List<String> = value?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    /** Join the seqs with commas; null when the result is empty. */
    fun encodeEvidence(seqs: List<Int>): String? = seqs.joinToString(",").takeIf { it.isNotEmpty() }

    /** Split a stored evidence value on commas, keeping the entries that parse as integers. */
    fun decodeEvidence(value: String?): List<Int> =
        value?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

    /**
     * Clean a raw name: trim, collapse whitespace runs to single spaces, bound to
     * [MAX] characters, and reject blanks — null means "no name".
     */
    fun clean(name: String?): String? {
        // Trimming first keeps edge whitespace from becoming a space, so "  Ana \t Lopez " becomes
        // "Ana Lopez". Null input returns null.
        val collapsed = name?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        // Cutting at MAX can end on a space, so trim again. Any cut at 40 characters that ends on
        // a space still yields a name with no trailing blank.
        val bounded = collapsed.take(MAX).trim()
        // Empty or all-whitespace input collapses to "" and comes back as null.
        return bounded.ifEmpty { null }
    }
}
