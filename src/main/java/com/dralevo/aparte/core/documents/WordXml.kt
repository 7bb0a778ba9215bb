package com.dralevo.aparte.core.documents

/**
 * Word XML text with the invisible runs dropped: vanished, white on no
 * marking, or tiny type. Each contiguous hidden stretch is counted.
 */
internal object WordXml {
    /**
     * Formatting collected from one run's properties. A new one replaces it at each run start, so
     * nothing carries over between runs.
     */
    private class Run {
        var vanish: Boolean = false
        var color: String? = null
        var size: Int? = null
        var marked: Boolean = false

        /**
         * A missing size never hides a run. A size of 2 half points (1pt) or less does, as does
         * white type with no marking.
         */
        val hidden: Boolean
            get() = vanish || (white(color) && !marked) || (size != null && size!! <= TINY_HALF_POINTS)
    }

    fun text(xml: String): Extracted {
        val out = StringBuilder()
        var run = Run()
        var inRun = false
        var inRunProps = false
        var inParagraphProps = false
        var inText = false
        // Depth of nested Fallback elements. While above zero, every start, end and text event is
        // ignored.
        var skipping = 0
        var tables = 0
        var hidden = 0
        var lastHidden = false

        fun emit(text: String, secret: Boolean) {
            if (text.isEmpty()) return
            // Count one contiguous hidden stretch, not every run of it.
            if (secret) {
                // Only non-blank hidden text opens a stretch, and whitespace neither starts nor
                // ends one. Hidden "a", " ", "b" in a row count once.
                if (text.isNotBlank() && !lastHidden) hidden++
                if (text.isNotBlank()) lastHidden = true
            } else {
                if (text.isNotBlank()) lastHidden = false
                out.append(text)
            }
        }

        Xml.scan(xml) { event ->
            when (event) {
                is XmlEvent.Start -> {
                    val name = Xml.local(event.name)
                    if (skipping > 0) {
                        // A nested Fallback raises the depth so that its end tag does not stop
                        // skipping early.
                        if (name == "Fallback") skipping++
                        return@scan
                    }
                    when (name) {
                        "Fallback" -> skipping++
                        "tab" -> if (inRun && !inRunProps) emit("\t", run.hidden)
                        "tbl" -> tables++
                        "br", "cr" -> if (inRun && !inRunProps) emit("\n", run.hidden)
                        "pPr" -> inParagraphProps = true
                        "vanish", "specVanish" -> Unit
                        "noBreakHyphen" -> if (inRun && !inRunProps) emit("-", run.hidden)
                        "r" -> {
                            run = Run()
                            inRun = true
                        }
                        "rPr" -> if (inRun && !inParagraphProps) inRunProps = true
                        "t" -> if (!event.empty) inText = true
                    }
                    // Formatting elements count only inside a run's own properties.
                    if (!inRunProps) return@scan
                    when (name) {
                        "vanish" -> run.vanish = event.attribute("val")?.lowercase() !in OFF
                        "specVanish" -> run.vanish = event.attribute("val")?.lowercase() !in OFF
                        // A highlight or an explicit shading marks the run,
                        // which keeps white type on it visible.
                        "highlight" -> if (event.attribute("val")?.lowercase() != "none") run.marked = true
                        "shd" -> if (event.attribute("fill")?.lowercase() !in NO_FILL) run.marked = true
                        "color" -> run.color = event.attribute("val")
                        "sz" -> run.size = event.attribute("val")?.toIntOrNull()
                    }
                }
                is XmlEvent.End -> {
                    val name = Xml.local(event.name)
                    if (skipping > 0) {
                        if (name == "Fallback") skipping--
                        return@scan
                    }
                    when (name) {
                        "t" -> inText = false
                        "pPr" -> inParagraphProps = false
                        "rPr" -> inRunProps = false
                        "r" -> {
                            inRun = false
                            inRunProps = false
                        }
                        "tbl" -> {
                            // Clamped so an unmatched table end cannot make the depth negative.
                            tables = (tables - 1).coerceAtLeast(0)
                            out.append('\n')
                        }
                        // Inside a table a paragraph ends with a space, not a
                        // newline, so each row stays on one line.
                        "p" -> {
                            out.append(if (tables > 0) " " else "\n")
                            // A paragraph end also closes any hidden stretch, so hidden text in
                            // two paragraphs counts twice.
                            lastHidden = false
                        }
                        // Cells are separated by " | ", one row per line,
                        // without a trailing separator.
                        "tc" -> {
                            trimEnd(out)
                            out.append(" | ")
                        }
                        "tr" -> {
                            trimEnd(out)
                            // Drops the separator left by the last cell, so "a | b | " becomes "a
                            // | b".
                            if (out.endsWith("|")) out.setLength(out.length - 1)
                            trimEnd(out)
                            out.append('\n')
                        }
                    }
                }
                is XmlEvent.Text -> if (skipping == 0 && inText) emit(event.text, run.hidden)
            }
        }
        return Extracted(Clean.text(out.toString()), hidden)
    }

    private fun trimEnd(out: StringBuilder) {
        // Only spaces are trimmed; tabs and newlines stay.
        while (out.isNotEmpty() && out.last() == ' ') out.setLength(out.length - 1)
    }

    private val OFF = setOf("0", "false", "off")

    // Shading fills that do not count as marking a run.
    private val NO_FILL = setOf("auto", "ffffff", "")

    // Sizes are in half points: 1pt and under counts as hidden.
    private const val TINY_HALF_POINTS = 2

    // Near-white rather than pure white counts as white.
    private const val NEAR_WHITE = 245

    private fun white(color: String?): Boolean {
        if (color == null || color.length != 6) return false
        // A value like "auto" fails the length check. "F5F5F5" passes with 245 per channel, while
        // "F4FFFF" does not.
        val value = color.toIntOrNull(16) ?: return false
        val r = (value shr 16) and 0xFF
        val g = (value shr 8) and 0xFF
        val b = value and 0xFF
        return r >= NEAR_WHITE && g >= NEAR_WHITE && b >= NEAR_WHITE
    }
}
