package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.core.common.localized

/**
 * Prompts da pergunta em cima de todas as notas e reuniões. Cada trecho chega numerado, e a
 * resposta cita esses números entre colchetes.
 */
object EverythingPrompt {
    const val ID = "ask-everything"

    const val MAX_OUTPUT_TOKENS = 1_200

    val TITLE: String get() = localized("Notas e reuniões", "Notes and meetings")

    val SYSTEM: String = """
        You answer questions about the user's own notes and meetings in Aparte, a notebook that also records and transcribes meetings.
        Each question comes with numbered passages that a search on the user's device found in their notes and meeting transcripts.
        Answer only from these passages, in one to three short sentences, in the language of the question. Cite the passages you used in square brackets right after the sentence, like [1] or [2, 3].
        When the passages don't answer the question, say in one sentence that you didn't find it in the notes and meetings, and don't cite anything.
        Never say that someone said something that isn't in a passage.
    """.trimIndent()

    /** Acrescentado ao system prompt quando o usuário anexa arquivos. */
    val FILES: String =
        "The question also comes with files the user attached. Answer from the passages and from the files: name the file when you use one, and cite numbers only for passages."

    /**
     * Monta a requisição: o histórico do chat, os trechos numerados, os arquivos anexados e a
     * pergunta. O contexto e a memória vão no system prompt.
     */
    fun request(
        model: String,
        question: String,
        passages: List<Passage>,
        history: List<DocTurn> = emptyList(),
        context: String? = null,
        memory: String? = null,
        files: FilesPart = FilesPart(),
        system: String = SYSTEM,
        maxOutputTokens: Int = MAX_OUTPUT_TOKENS,
    ): LlmRequest {
        val turns = DocTurn.messages(history)
        // Each passage is labelled "[number] source", so bracket citations in the reply map back
        // to Passage.number.
        val block = passages.joinToString("\n\n") { "[${it.number}] ${it.source}\n${it.text}" }
        val parts = buildList {
            if (files.empty) {
                // Without files, the passages and the question share one part.
                add(ContentPart("Passages:\n$block\n\nQuestion: $question", kind = "search"))
            } else {
                // With files, an empty block becomes "(none)", and the question goes after the
                // files.
                add(ContentPart("Passages:\n${block.ifEmpty { "(none)" }}", kind = "search"))
                addAll(files.parts)
                add(ContentPart("Question: $question", kind = "message"))
            }
        }
        // Order is base prompt, then the files note only when files are attached, then context and
        // memory; null entries are skipped.
        val prompt = listOfNotNull(system, if (files.empty) null else FILES, context, memory)
            .joinToString("\n\n")
        return LlmRequest(
            model = model,
            system = ChatFiles.system(prompt, files),
            messages = turns + LlmMessage(Role.USER, parts),
            maxOutputTokens = maxOutputTokens,
            effort = Effort.LOW,
        )
    }

    /**
     * Matches only digits and commas, like [1] or [2, 3]; "[1-3]" and "[a]" are left untouched.
     */
    private val CITE = Regex("""\[(\d+(?:\s*,\s*\d+)*)]""")

    /** Números citados que de fato apontam para um trecho enviado, sem duplicatas e em ordem. */
    fun cited(reply: String, count: Int): List<Int> =
        CITE.findAll(reply)
            .flatMap { match -> match.groupValues[1].split(',').mapNotNull { it.trim().toIntOrNull() } }
            .filter { it in 1..count }
            .distinct()
            .toList()

    /** Tira as citações [1] do texto e arruma os espaços que ficariam sobrando. */
    fun clean(reply: String): String =
        reply
            .replace(CITE, "")
            .replace(Regex("[ \\t]+([.,;:!?])"), "$1")
            .replace(Regex("[ \\t]{2,}"), " ")
            .trim()
}
