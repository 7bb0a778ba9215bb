package com.dralevo.aparte.ai.skills

/** Reads `<command name="…" … />` blocks out of the model's answer. */
object AppCommandText {

    fun extract(text: String): ExtractedCommands {
        val calls = ArrayList<AppCommandCall>()
        val unknown = ArrayList<String>()
        for (match in BLOCK.findAll(text)) {
            val found = ATTRIBUTE.findAll(match.groupValues[1])
                .map { it.groupValues[1] to unescape(it.groupValues[2]) }.toMutableList()
            // The first name is the command; a second name is the command's own name argument.
            val name = found.firstOrNull { it.first == "name" }?.also { found.remove(it) }?.second.orEmpty()
            val attributes = found.toMap()
            val command = AppCommand.of(name)
            if (command == null) {
                // A block with a blank or missing name is dropped without being reported.
                if (name.isNotBlank()) unknown += name
                continue
            }
            // Attributes the command does not declare are dropped.
            calls += AppCommandCall(command, attributes.filterKeys { it in command.args })
        }
        // Complete blocks go first; PARTIAL run first would swallow everything from the first
        // block to the end.
        val clean = text
            .replace(BLOCK, "")
            .replace(PARTIAL, "") // a generation stopped mid-block leaves a fragment at the end
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
        return ExtractedCommands(clean, calls, unknown)
    }

    // A block either closes itself or ends with </command>; PARTIAL catches an unterminated one at the end.
    private val BLOCK = Regex("""<command\b([^>]*?)(?:/>|>([\s\S]*?)</command>)""")
    private val PARTIAL = Regex("""<command\b[\s\S]*$""")
    /**
     * Only double-quoted values are read.
     */
    private val ATTRIBUTE = Regex("""([A-Za-z_][A-Za-z0-9_-]*)\s*=\s*"([^"]*)"""")

    // Reverses the entity escapes in attribute values; &amp; goes last so it is not unescaped twice.
    private fun unescape(value: String) = value
        .replace("&quot;", "\"")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")
}
