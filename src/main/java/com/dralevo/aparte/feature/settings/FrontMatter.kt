package com.dralevo.aparte.feature.settings

/** Front matter: a top-level block of `key: value` lines between a pair of
  * `---` fences, followed by the body. */
data class FrontMatter(
    val header: List<Pair<String, String>>,
    val body: String,
) {
    companion object {
        private const val FENCE = "---"

        /**
         * Splits [text] into its header and body, with `\r\n` line endings
         * read as `\n`. An opening fence without a closing one means there is
         * no front matter at all; a header line without a key is kept with an
         * empty key.
         */
        fun split(text: String): FrontMatter {
            val lines = text.replace("\r\n", "\n").lines()
            // Without a leading fence, the text is returned unchanged as the body.
            if (lines.firstOrNull()?.trim() != FENCE) return FrontMatter(emptyList(), text)
            val close = lines.drop(1).indexOfFirst { it.trim() == FENCE }
            if (close < 0) return FrontMatter(emptyList(), text)
            val header =
                lines
                    .subList(1, close + 1)
                    .filter { it.isNotBlank() }
                    .map { line ->
                        val key = line.substringBefore(':', "").trim()
                        // A line with no colon, or nothing before it, keeps the whole trimmed line
                        // as its value.
                        if (key.isEmpty()) "" to line.trim()
                        else key to line.substringAfter(':').trim()
                    }
            return FrontMatter(
                header = header,
                body = lines.drop(close + 2).joinToString("\n").trim(),
            )
        }
    }
}
