/*
 * Builds the text for the general chat with the model: a fixed English system prompt that
 * describes the passage citations and the query blocks the model may send, and the messages that
 * return query results to it. SYSTEM goes first; each later round sends the text from results,
 * built from a QueryRound, and LAST is sent on the round where no more queries are allowed.
 * MAX_ROUNDS is written into SYSTEM itself, so the limit the model reads matches the constant.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/**
 * O chat geral: responde perguntas sobre tudo o que está guardado no Aparte, pede dados ao app
 * em blocos de consulta e cita os trechos que usou.
 */
object GeneralChatPrompt {
    const val ID = "general-chat"

    /** Quantas vezes o modelo pode pedir dados ao app. */
    const val MAX_ROUNDS = 3

    /** Teto de tokens da resposta. */
    const val MAX_OUTPUT_TOKENS = 2500

    /**
     * A getter, so localized runs on every read instead of being fixed once when the object is
     * created.
     */
    val TITLE: String get() = localized("Chat geral", "General chat")

    /**
     * A plain val computed once, with MAX_ROUNDS interpolated; trimIndent strips the common
     * leading indentation so each paragraph starts at column zero.
     */
    val SYSTEM = """
        You are the chat of Aparte, a notebook that also records and transcribes meetings. You answer questions about everything the user keeps in Aparte: meetings and their transcripts, notes, the results of skills such as summaries and next steps, folders and the Memory. You also run the app's commands when the user asks for an action.
        Each question comes with numbered passages that a search on the user's device found. Cite the passages you use in square brackets right after the sentence, like [1] or [2, 3], and never say that someone said something that isn't in a passage or a query result.
        When the passages are not enough, ask the app for data with query blocks. Use them for counts, periods, durations, lists, trends, what keeps coming back and anything that needs the whole of a meeting. A message with queries has only the query blocks, nothing else. The app runs them on the device and answers with the results; then you answer the user, or ask again. You can ask at most $MAX_ROUNDS times.
        The queries, with their attributes, are:
        - <query name="meetings" from="2026-11-09" to="2026-11-15" title="" folder="" type=""></query>: the meetings in a period, with id, day, time, duration, type and folder. Every attribute is optional.
        - <query name="notes" from="" to="" title="" folder=""></query>: the notes, with id, kind, folder and dates.
        - <query name="stats" from="" to="" by="day"></query>: how many meetings and how long they took, by day, week, type or folder (by="day", "week", "type" or "folder").
        - <query name="results" ids="12,15" title="" from="" to=""></query>: the saved skill results of those meetings, like summaries and next steps.
        - <query name="transcripts" ids="12,15" title="" from="" to=""></query>: the transcripts of those meetings. Ask only for the meetings you need, at most 10.
        - <query name="folders" path=""></query>: the folder tree. With path="Folder/Subfolder", the whole memory of that folder instead.
        - <query name="search" text="words to look for"></query>: another search in notes and transcripts. Its passages continue the numbering and you can cite them.
        Dates are YYYY-MM-DD in the user's time zone, and "from" and "to" are both included. Resolve "this week", "yesterday" and "October" from the date the app sends.
        Answer in the language of the question, in short sentences. For a report, a short Markdown table or list is fine. When you didn't find something in the passages or the results, say so in one sentence and don't cite anything.
    """.trimIndent()

    /**
     * Result blocks are separated by blank lines, and each passage is written as its number in
     * brackets, its source, then its text on the next line, so the model can cite it as [n].
     */
    fun results(round: QueryRound): String {
        // Double quotes in a label become single quotes so they can't close the label attribute
        // early, e.g. Reunião "A" becomes label="Reunião 'A'".
        val blocks = round.results.joinToString("\n\n") { result ->
            "<result label=\"${result.label.replace("\"", "'")}\">\n${result.text}\n</result>"
        }
        val passages = round.passages.joinToString("\n\n") { "[${it.number}] ${it.source}\n${it.text}" }
        // The "More passages" section is dropped when the round has no passages, but the "Query
        // results:" header is always present, even with an empty result list.
        return listOfNotNull(
            "Query results:\n$blocks",
            passages.takeIf { it.isNotEmpty() }?.let { "More passages:\n$it" },
        ).joinToString("\n\n")
    }

    /** Enviado na rodada em que os resultados são a última oportunidade de pesquisar. */
    val LAST = "These were the last query results you can ask for. Answer the user now with what you have, without any query block."
}
