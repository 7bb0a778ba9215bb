/*
 * Builds the model request that turns a question into search terms, and reads the JSON answer back
 * into a bounded list. request sends the fixed instructions, wraps the question in a question tag,
 * and asks for JSON matching schema under ID at low effort. parse checks the reply against that
 * same schema, so a change to the schema affects both directions.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.core.common.localized
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Keyword-index query expansion: the user's question becomes the words a prefix index can
 * match — the question's wording, its synonyms and singular/plural forms, the words its answer
 * would contain.
 */
object SearchTermsPrompt {
    const val ID = "search-terms"
    /**
     * parse drops longer terms rather than shortening them.
     */
    private const val MAX_TERM_CHARS = 40

    /**
     * Applied after deduplication, so up to ten distinct terms survive even when the model repeats
     * some.
     */
    const val MAX_TERMS = 10

    const val MAX_OUTPUT_TOKENS = 500

    /**
     * Parsed once, when the object is first used; additionalProperties false makes parse reject an
     * answer that has any key besides terms.
     */
    val schema: JsonObject = Json.parseToJsonElement(
        """
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["terms"],
          "properties": {
            "terms": { "type": "array", "items": { "type": "string" } }
          }
        }
        """.trimIndent(),
    ) as JsonObject

    val SYSTEM = """
        You turn a question about the user's own notes and meetings into search terms for a keyword index that ignores accents and case and matches the start of words.
        Return 3 to 10 short terms, one or two words each: the words of the question that matter, their synonyms and close words in the question's language, the singular and the plural when they differ, and the words an answer is likely to contain ("quando vence o aluguel?" → aluguel, locação, vencimento, vence, prazo, pagamento).
        Keep names, numbers and codes exactly as written. Never return words that only ask (quando, onde, qual, when, where), and never invent facts the question doesn't give.
    """.trimIndent()

    /**
     * A getter, so localized runs again on every read.
     */
    val TITLE: String get() = localized("Termos da busca", "Search terms")

    fun request(model: String, question: String): LlmRequest = LlmRequest(
        model = model,
        system = SYSTEM,
        messages = listOf(
            LlmMessage(
                Role.USER,
                listOf(ContentPart("<question>$question</question>")),
            ),
        ),
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        output = OutputSpec.Json(ID, schema),
        effort = Effort.LOW,
    )

    /** Trimmed, deduplicated terms in answer order, or null when the output does not honor the schema. */
    fun parse(text: String): List<String>? {
        val root = SkillJson.parse(text) as? JsonObject ?: return null
        // Any schema problem rejects the whole answer, and SearchTerms then returns an empty list.
        if (SkillJson.problems(root, schema).isNotEmpty()) return null
        // The schema check guarantees terms exists and is an array; for example, ["Aluguel", "
        // aluguel ", ""] yields ["Aluguel"], keeping the first spelling.
        return (root["terms"] as JsonArray)
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
            .filter { it.isNotEmpty() && it.length <= MAX_TERM_CHARS }
            .distinctBy { it.lowercase() }
            .take(MAX_TERMS)
    }
}
