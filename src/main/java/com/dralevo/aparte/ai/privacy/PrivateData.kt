package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.core.common.localized

/**
 * Entry point for detecting and masking private data before it's stored or sent to the AI.
 *
 * Detection is regex-only ([PrivateRules]); surfaces just call [scan]/[mask].
 */
object PrivateData {
    /** Matches a numbered `[KIND_<n>]` placeholder; [mask] translates it to the same `[KIND]` form
     * the regex pass produces when the kind is storable. */
    private val NUMBERED = Regex("""\[([A-Z_]+?)_\d+]""")

    /** Detected *storable* items found by [PrivateRules]. Non-storable kinds are excluded.
     *  Use [PrivateRules.scan] for every kind. */
    fun scan(text: String): List<Finding> = PrivateRules.scan(text).filter { it.kind.stored }

    /** Counts per kind for [text] — storable kinds only. */
    fun counts(text: String): Map<PrivateKind, Int> = PrivateRules.counts(scan(text))

    /** True if [text] contains any detectable storable private data. */
    fun contains(text: String): Boolean = scan(text).isNotEmpty()

    /**
     * Returns [text] with every storable private-data match replaced by its `[KIND]` placeholder.
     * Overlapping matches after the first are skipped. Also translates any pre-existing
     * `[KIND_<n>]` (see [NUMBERED]).
     */
    fun mask(text: String): String {
        // Numbered placeholders are rewritten first so the scan below sees the same `[KIND]` form;
        // unknown or non-storable labels stay untouched.
        val translated = NUMBERED.replace(text) { match ->
            val kind = PrivateKind.byLabel(match.groupValues[1])
            if (kind != null && kind.stored) "[${kind.label}]" else match.value
        }
        // Offsets come from the translated text, so all slicing below must use it rather than the
        // original text.
        val findings = scan(translated)
        if (findings.isEmpty()) return translated
        val sb = StringBuilder()
        var cursor = 0
        for (f in findings.sortedBy { it.replaceStart }) {
            // Sorted by start, any finding beginning inside an earlier replacement is dropped
            // whole, even if it extends past that replacement.
            if (f.replaceStart < cursor) continue // skip overlaps (already replaced)
            sb.append(translated, cursor, f.replaceStart).append("[${f.kind.label}]")
            cursor = f.replaceEnd
        }
        sb.append(translated, cursor, translated.length)
        return sb.toString()
    }

    /**
     * Merges two findings lists: keeps all of [first], then adds only [second] findings that don't
     * overlap an already-kept region. The result is sorted by start.
     */
    fun merge(first: List<Finding>, second: List<Finding>): List<Finding> {
        // Every finding in first is kept, even ones that overlap each other.
        val merged = first.toMutableList()
        for (f in second.sortedBy { it.replaceStart }) {
            // Ranges are half-open: a finding ending at 5 and one starting at 5 do not overlap.
            val overlaps = merged.any { f.replaceStart < it.replaceEnd && it.replaceStart < f.replaceEnd }
            if (!overlaps) merged.add(f)
        }
        return merged.sortedBy { it.replaceStart }
    }

    /**
     * Encodes positive per-kind counts to a short `LABEL=n,LABEL=n` string ordered by kind, or null
     * when empty. The kind label never exposes the value itself.
     */
    fun encode(counts: Map<PrivateKind, Int>): String? {
        val s = counts
            .filterValues { it > 0 }
            .entries
            .sortedBy { it.key.ordinal }
            .joinToString(",") { "${it.key.label}=${it.value}" }
        // No positive counts gives null rather than an empty string.
        return s.ifEmpty { null }
    }

    /** Decodes the string stored by [encode] back to per-kind counts. */
    fun decode(text: String?): Map<PrivateKind, Int> {
        val out = mutableMapOf<PrivateKind, Int>()
        // A null or empty text splits into one empty part, which is skipped, giving an empty map.
        for (part in (text ?: "").split(",")) {
            val pair = part.split("=")
            if (pair.size != 2) continue
            val kind = PrivateKind.byLabel(pair[0]) ?: continue
            val n = pair[1].toIntOrNull() ?: continue
            // Non-positive counts are dropped, as in encode. A repeated label keeps its last
            // value.
            if (n > 0) out[kind] = n
        }
        return out
    }

    /** "N private items hidden (summary)" or null when empty. */
    fun hidden(counts: Map<PrivateKind, Int>): String? {
        // Counts of 2 and 1 give n = 3, which uses the plural text.
        val n = counts.values.sum()
        if (n == 0) return null
        val head = if (n == 1) localized("1 dado privado oculto", "1 private item hidden")
        else localized("$n dados privados ocultos", "$n private items hidden")
        return "$head (${PrivateKind.summary(counts)})"
    }

    /**
     * Warning that the text has private data and shouldn't be kept where it's sent to the AI and
     * synced.
     */
    fun warning(counts: Map<PrivateKind, Int>): String = localized(
        "Este texto tem dados privados (${PrivateKind.summary(counts)}). Assistentes, skills, " +
            "tipos de reunião e a memória são enviados à IA em todo pedido e vão para o iCloud, " +
            "então não guarde esses dados aqui.",
        "This text has private data (${PrivateKind.summary(counts)}). Assistants, skills, " +
            "meeting types and the memory go to the AI with every request and sync to iCloud, " +
            "so don't keep that data here.",
    )
}
