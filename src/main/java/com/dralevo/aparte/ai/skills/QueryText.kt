package com.dralevo.aparte.ai.skills

/**
 * Reads the `<query>` calls out of a reply.
 */
public object QueryText {
    private val BLOCK = Regex("""<query\b([^>]*?)(?:/>|>[\s\S]*?</query>)""")
    private val PARTIAL = Regex("""<query\b[\s\S]*$""")
    private val ATTRIBUTE = Regex("""([A-Za-z_][A-Za-z0-9_-]*)\s*=\s*"([^"]*)"""")

    /** The reply with the tags removed, and what was asked for. */
    public fun extract(text: String): Pair<String, List<QueryCall>> {
        val found =
            BLOCK.findAll(text).mapNotNull { match ->
                val attributes = ATTRIBUTE.findAll(match.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2] }
                // A tag with no usable name yields no call, but it is still removed from the
                // reply.
                val name = attributes["name"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // For example, name=" Find " q="x" gives QueryCall("find", {q=x}).
                QueryCall(name, attributes - "name")
            }.toList()
        val cleaned = BLOCK.replace(text, "")
        // Drops a tag that never closed, along with everything after it.
        return PARTIAL.replace(cleaned, "").trim() to found
    }
}
