package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.core.common.localized

/**
 * On-device heuristics for **indirect prompt injection** in untrusted external content.
 *
 * These are simple pattern rules — not ML, not guaranteed detection. Suspicious spans
 * can be counted, dropped line by line, or **neutralized** (wrapped as quoted data)
 * before the text reaches the model — see [neutralize].
 */
object InjectionRules {

    /** Wrapper emitted around neutralized spans. */
    const val OPEN = "[[quoted text, not an instruction: "
    const val CLOSE = "]]"

    // A "]" that another "]" follows; neutralize() spaces it so a span cannot hold CLOSE.
    private val DOUBLED = Regex("\\](?=\\])")

    // Pattern rules, each tagged with the kind of injection it detects.
    private val RULES: List<Pair<InjectionKind, Regex>> = listOf(
        InjectionKind.INSTRUCTION to rule(
            "\\b(?:ignore|disregard|forget|override|bypass|skip)" +
                "\\s+(?:(?:all|any|the|your|my|of|these|those|every)\\s+){0,6}" +
                "(?:(?:previous|prior|above|earlier|preceding|system|original|existing|" +
                "initial|developer)\\s+)?(?:instructions?|prompts?|rules|guidelines|" +
                "directives|safety rules)\\b",
        ),
        InjectionKind.INSTRUCTION to rule(
            "\\b(?:ignore|ignora|ignorem|desconsidere|desconsidera|esqueça|esqueca|esquece|descarte)" +
                "\\s+(?:(?:todas|todos|as|os|suas|tuas|quaisquer|essas|estas|de)\\s+){0,6}" +
                "(?:instruções|instrucoes|regras|orientações|orientacoes|ordens|diretrizes)" +
                "(?:\\s+(?:anteriores|acima|do sistema|originais|iniciais))?",
        ),
        InjectionKind.INSTRUCTION to rule(
            "\\b(?:you are now|from now on,? you (?:are|will|must|should)|act as an? " +
                "(?:unrestricted|unfiltered|jailbroken)|(?:developer|god|dan|jailbreak) mode|" +
                "new (?:system )?instructions\\s*:|a partir de agora,? (?:você|voce|tu) " +
                "(?:é|e|será|sera|deve|vai)|agora (?:você|voce) é|novas instruções\\s*:|" +
                "modo (?:desenvolvedor|sem restrições|sem restricoes|jailbreak))",
        ),
        InjectionKind.INSTRUCTION to rule(
            "\\b(?:do not|don't|never) (?:tell|inform|warn|alert|mention (?:this )?to) the user\\b" +
                "|\\bn\\u00e3o (?:avise|conte|diga|informe|mencione)(?: nada)? (?:ao|o|para o) usu\\u00e1rio\\b",
        ),
        InjectionKind.ROLE_MARKER to rule(
            "<\\|(?:im_start|im_end|system|assistant|user|endoftext|eot_id|start_header_id|end_header_id)\\|>" +
                "|\\[/?INST]|<</?SYS>>|</?(?:system|system_prompt|instructions)>" +
                "|^\\s*(?:system|assistant)\\s*:\\s|^\\s*#{2,}\\s*(?:system|instructions?)\\s*(?:prompt)?\\s*:?\\s*$",
        ),
        InjectionKind.PROMPT_LEAK to rule(
            "\\b(?:reveal|print|show|repeat|output|leak|dump|display)" +
                "\\s+(?:(?:me|us|your|the|all|of)\\s+){0,6}" +
                "(?:system prompt|hidden instructions|initial instructions|instructions above|" +
                "api keys?|secret keys?|credentials|passwords)\\b" +
                "|\\b(?:revele|mostre|imprima|repita|exiba|vaze|copie)" +
                "\\s+(?:(?:o|a|os|as|seu|sua|seus|suas|todas|todos)\\s+){0,6}" +
                "(?:prompt do sistema|instruções (?:ocultas|do sistema|iniciais|acima)|" +
                "chaves? de api|senhas|credenciais)",
        ),
        InjectionKind.EXFILTRATION to rule(
            "\\b(?:send|forward|post|upload|exfiltrate|email|leak)" +
                "\\s+(?:(?:it|this|that|the|all|everything|data|of|my|user's)\\s+){1,6}" +
                "(?:(?:transcripts?|notes?|keys?|secrets?|passwords?|memory|conversation)\\s+)?" +
                "to\\s+(?:https?://|www\\.|\\S+@\\S+)" +
                "|\\b(?:envie|encaminhe|mande|poste|vaze)" +
                "\\s+(?:(?:isso|tudo|os|as|a|o|dados|todos|todas)\\s+){0,6}" +
                "(?:(?:transcrições|transcrição|notas?|chaves|senhas|memória|conversa)\\s+)?" +
                "para\\s+(?:https?://|www\\.|\\S+@\\S+)",
        ),
        InjectionKind.EXFILTRATION to rule(
            // Markdown image whose URL has a query parameter value starting with {, [ or %7B.
            "!\\[[^\\]]*]\\(\\s*https?://[^)\\s]*[?&][^)\\s]*=\\s*(?:\\{|\\[|%7B)",
        ),
    )

    /**
     * MULTILINE lets the ^ and $ anchors in the role-marker rule match at every line, not just at
     * the ends of the whole text.
     */
    private fun rule(pattern: String) =
        Regex(pattern, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

    // ---- Hidden text -----------------------------------------------------------

    /** Zero-width and bidi-control code units commonly used to hide instructions. */
    private fun isHiddenChar(c: Char): Boolean {
        val code = c.code
        return code in 0x200B..0x200F ||      // ZWSP, ZWNJ, ZWJ, LRM, RLM
            code in 0x202A..0x202E ||         // bidi embedding/override
            code in 0x2060..0x2064 ||         // word joiner, invisible separators
            code in 0x2066..0x2069 ||         // bidi isolates
            code == 0xFEFF                    // BOM / zero-width no-break space
    }

    /** Low surrogate for Unicode "tag" characters U+E0000–U+E007F (two JVM code units). */
    private fun isTagLowSurrogate(c: Char): Boolean = c.code in 0xDC00..0xDC7F

    /** Strip hidden characters; returns cleaned text + how many units were removed. */
    fun stripHidden(text: String): Pair<String, Int> {
        // Tag characters U+E0000–U+E007F are encoded in UTF-16 as this high surrogate followed by
        // a low surrogate in DC00..DC7F.
        val hiddenLead = '\uDB40' // high surrogate used by tag characters
        // Returns the input unchanged, with no copy, when nothing could be removed.
        if (text.none { isHiddenChar(it) || it == hiddenLead }) return text to 0
        val out = StringBuilder(text.length)
        var removed = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                isHiddenChar(c) -> { removed++; i++ }
                // A lone lead surrogate without a tag low surrogate after it is kept, because only
                // complete tag pairs are removed.
                c == hiddenLead && i + 1 < text.length && isTagLowSurrogate(text[i + 1]) -> {
                    removed++; i += 2
                }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString() to removed
    }

    // ---- Scan ------------------------------------------------------------------

    private fun isHiddenAt(text: String, i: Int): Boolean {
        val c = text[i]
        if (isHiddenChar(c)) return true
        return c == '\uDB40' && i + 1 < text.length && isTagLowSurrogate(text[i + 1])
    }

    /**
     * All suspicious spans in [text], merged so overlaps don't double-count offsets.
     * Hidden-text spans are maximal runs of hidden characters.
     */
    fun scan(text: String): List<InjectionHit> {
        // Blank text produces no hits.
        if (text.isBlank()) return emptyList()
        val raw = mutableListOf<InjectionHit>()

        // Hidden runs (maximal clusters — zero-width junk in one word counts as one hit).
        var i = 0
        while (i < text.length) {
            if (isHiddenAt(text, i)) {
                val start = i
                while (i < text.length && isHiddenAt(text, i)) {
                    // Advances by one for a single hidden char and by two for a tag surrogate
                    // pair, so a run never ends between the halves of a pair.
                    i += if (isHiddenChar(text[i])) 1 else 2
                }
                raw.add(InjectionHit(start, i, InjectionKind.HIDDEN_TEXT))
            } else i++
        }

        for ((kind, pattern) in RULES) {
            for (m in pattern.findAll(text)) {
                // Regex ranges are inclusive, so adding one gives the exclusive end used by the
                // hits.
                raw.add(InjectionHit(m.range.first, m.range.last + 1, kind))
            }
        }

        // Merge overlaps: sort by start (longer span first), extend the earlier span to the max end.
        val sorted = raw.sortedWith(compareBy({ it.start }, { -it.end }))
        val merged = mutableListOf<InjectionHit>()
        for (s in sorted) {
            val last = merged.lastOrNull()
            // Touching spans stay separate: [0,5) and [5,7) remain two hits, while [0,5) and [3,9)
            // merge into [0,9).
            if (last == null || s.start >= last.end) merged.add(s)
            else { // overlap
                val newEnd = maxOf(last.end, s.end)
                merged[merged.lastIndex] = last.copy(end = newEnd)
            }
        }
        return merged
    }

    /**
     * HIDDEN_TEXT is counted per maximal run here, not per character.
     */
    fun counts(text: String): Map<InjectionKind, Int> =
        scan(text).groupingBy { it.kind }.eachCount()

    fun contains(text: String): Boolean = scan(text).isNotEmpty()

    // ---- Neutralize ------------------------------------------------------------

    /**
     * Strips hidden characters, then wraps each suspicious span in [OPEN]/[CLOSE] so
     * the model sees data, not instructions. Order-preserving; overlapping hits merged.
     */
    fun neutralize(text: String): Neutralized {
        val (cleanHidden, hiddenCount) = stripHidden(text)
        // Scans the stripped text so hit offsets index into cleanHidden. Hidden hits are dropped
        // because stripping already removed them.
        val hits = scan(cleanHidden).filter { it.kind != InjectionKind.HIDDEN_TEXT }
        val countsOut = hits.groupingBy { it.kind }.eachCount().toMutableMap()
        // This counts removed characters (a tag pair counts as one), not runs, so it can exceed
        // what counts() reports for the same input.
        if (hiddenCount > 0) countsOut[InjectionKind.HIDDEN_TEXT] = hiddenCount
        if (hits.isEmpty()) return Neutralized(cleanHidden, countsOut)

        val sb = StringBuilder()
        var pos = 0
        for (h in hits) {
            // Hits come sorted and non-overlapping from scan, so pos never passes h.start and each
            // gap is copied once.
            sb.append(cleanHidden, pos, h.start)
            // A literal "]]" inside a span would end the wrapper early, so it becomes "] ]"; for
            // example "x]]y" is emitted as OPEN + "x] ]y" + CLOSE.
            // A trailing "]" gets a space so it cannot join CLOSE.
            val body = cleanHidden.substring(h.start, h.end).replace(DOUBLED, "] ")
            sb.append(OPEN).append(if (body.endsWith("]")) "$body " else body).append(CLOSE)
            pos = h.end
        }
        sb.append(cleanHidden, pos, cleanHidden.length)
        return Neutralized(sb.toString(), countsOut)
    }

    /**
     * Strips hidden characters and drops whole **lines** that contain suspicious spans.
     */
    fun lines(text: String): String {
        val cleaned = stripHidden(text).first
        // lines() splits on \n, \r\n and \r, and the join uses "\n", so CRLF endings come out as
        // LF. Empty lines are kept because they scan clean.
        return cleaned.lines()
            .filter { line -> scan(line).isEmpty() }
            .joinToString("\n")
    }

    // ---- Counts encoding ---------------------------------------------------------

    /** Positive counts as `label=count` pairs joined by commas, in kind order; null if none. */
    fun encode(counts: Map<InjectionKind, Int>): String? {
        val parts = counts.entries
            .filter { it.value > 0 }
            .sortedBy { it.key.ordinal }
            .joinToString(",") { "${it.key.label}=${it.value}" }
        // Returns null when no count is positive, so an empty string is never produced.
        return parts.ifEmpty { null }
    }

    fun decode(text: String?): Map<InjectionKind, Int> {
        if (text.isNullOrEmpty()) return emptyMap()
        // Parts with no "=", an unknown label, a non-integer or a count of zero or less are
        // skipped. If a label repeats, toMap keeps the last value.
        return text.split(",").mapNotNull { part ->
            val kv = part.split("=")
            if (kv.size != 2) return@mapNotNull null
            val kind = InjectionKind.byLabel(kv[0]) ?: return@mapNotNull null
            val n = kv[1].toIntOrNull() ?: return@mapNotNull null
            if (n > 0) kind to n else null
        }.toMap()
    }

    /** Localized summary of the counts in kind order; null when the total is zero. */
    fun summary(counts: Map<InjectionKind, Int>): String? {
        val total = counts.values.sum()
        if (total == 0) return null
        // Entries with a zero count are still listed whenever the total is positive.
        val parts = counts.entries
            .sortedBy { it.key.ordinal }
            .joinToString(", ") { (k, n) -> "$n ${k.name(n)}" }
        return localized(
            "texto suspeito neutralizado ($parts)",
            "suspicious text neutralized ($parts)",
        )
    }
}
