package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.Role

/** Writes an example note from a note template, so the user sees the template filled in. */
object TemplateDemoPrompt {
    const val ID = "template-demo"
    const val MAX_OUTPUT_TOKENS = 3_000

    val SYSTEM = """
        You write one short, realistic example of a note made from the user's note template, in the template's language.
        Keep the header keys, the title and every section of the template in the same order, and fill each one with plausible, invented content: names, dates, table rows and short paragraphs. Invent no real people's private data.
        Answer with the note only, in Markdown, starting with its header, with no text or code fences around it.
    """.trimIndent()

    fun request(model: String, template: String): LlmRequest = LlmRequest(
        model = model,
        system = SYSTEM,
        messages = listOf(LlmMessage(Role.USER, listOf(ContentPart("Template:\n<template>\n$template\n</template>")))),
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        effort = Effort.LOW,
    )

    /** The example note, without code fences around it; null when the answer is blank. */
    fun parse(text: String): String? =
        text.trim().removePrefix("```markdown").removePrefix("```md").removePrefix("```").removeSuffix("```").trim().ifEmpty { null }
}
