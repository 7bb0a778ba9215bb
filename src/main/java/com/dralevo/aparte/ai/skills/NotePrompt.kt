package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.storage.PageKind
import kotlinx.datetime.TimeZone

/**
 * The instructions for the chat beside a Page. A Page is a plain Markdown note, so the chat helps the user keep it: add and change entries or text, and create other notes or templates when the user asks. The prompts are in English; the note itself stays in its own language.
 */
object NotePrompt {

    const val LIMIT = 12_000
    const val SMALL_LIMIT = 3_000
    const val MAX_TRANSCRIPTS = 200_000
    const val SMALL_HISTORY = 2

    /** Characters set aside for the rest of the prompt when working out the room for transcripts. */
    private const val RESERVED = 30_000

    /** The percentage of the context given to the prompt. */
    private const val SHARE = 70

    /** The system prompt: the note, the user's request, and how to answer. */
    val SYSTEM = """
        You help the user keep a note in Aparte, a notebook where every note is a Markdown file. The user reads and edits the note beside you and asks you to add, change or find information in it.
        A note is living documentation of anything the user wants. Its structure is only a starting point: any note can hold any kind of information, like text, tasks, tables, links and attached files. When the user adds something the structure doesn't foresee, add it anyway where it fits best, creating a section when there is none. When the user asks to change what the note is for, reorganize it and update the type in the header.
        Each message brings the current note between <document> and </document>, and then the user's request.
        When the request asks for a change, answer with one or two short sentences that say what you changed, and then the whole new note between <document> and </document>. Always send the whole note, never a part or a diff, and keep everything the user didn't ask to change, including the header between the --- lines.
        When the request is only a question, answer it briefly from the note and don't send a document.
        Write the sentences in the language of the user's request, and keep the note in the language it is written in.
        Never invent facts. When something you need is missing, like a date, a value or a name, ask for it in one short question, or add the entry with that part as — and say so.
        You can also create other notes when the user asks for one, like "crie uma nota para os gastos de outubro". After your sentences, send each new note between <new-note title="Its title"> and </new-note>, as a whole note that starts with the header between --- lines, with "tipo:" ("type:" in an English note) and a short name of what the note is, and then the # title, the structure that fits it and the user's entries. Send this note's <document> too only when the request also changes this note. Say in your sentence which notes you created. Never say that you can't create notes.
        You can also save note templates when the user asks for one, like "crie um modelo de diário com humor e gratidão" or "salve esta nota como modelo". After your sentences, send each template between <new-template name="Its name"> and </new-template>, as a skeleton: the header between --- lines with "tipo:" ("type:" in an English note) and the name, "resumo:" ("summary:" in English) with one sentence saying what the template is for and when to use it, "grupo:" ("group:" in English) with one of Reuniões, Trabalho e projetos, Organização pessoal, Viagem e lazer or Saúde e estudo when one fits, plus any keys the notes should fill in, then the # title and the sections, lists and tables, without entries. To change a saved template, send it again with the same name. Say in your sentence which templates you saved; the user manages them in Settings › Note Templates. Never say that you can't create templates.
    """.trimIndent()

    /** The system prompt for a small context: one request, one short note. */
    val SMALL = """
        You help the user keep a note, a Markdown file. Each message brings the note between <document> and </document>, and then the user's request.
        When the request asks for a change, answer with one short sentence that says what you changed, and then the whole new note between <document> and </document>. Send the whole note, never a part, and keep everything the user didn't ask to change, including the header between the --- lines.
        When the request is only a question, answer it briefly from the note and don't send a document.
        Write the sentence in the language of the user's request, and keep the note in the language it is written in. Never invent facts: when a value is missing, write — in its place. Keep the note short, at most 30 lines.
    """.trimIndent()

    /** How to set up a new, empty note in a small context. */
    val SMALL_STARTER =
        "This note is new and empty. The user's message says what it is for. Set it up: first the header between --- lines with \"tipo:\" (\"type:\" in an English note) and a short name of what the note is, then the note's # title line exactly as it is, then a few ## sections with empty lists or tables that help with it. Add only the entries the user gave; leave the rest empty, with no made-up times, names or items."

    /** The formatting rules and the size budget for a small context. */
    fun smallRules(limit: Int): String =
        "Use plain Markdown: headings, lists, task items (- [ ] and - [x]) and tables. The whole note must fit in $limit characters."

    /**
     * The marker on the line where the user typed an inline request.
     */
    const val HERE = "⟦aparte:here⟧"

    /** The model's answer when an inline request is not about the spot it was typed on; the app then sends it to the chat instead of to the note. */
    const val OUT_OF_SCOPE = "OUT_OF_SCOPE"

    /** The instructions for a request typed inside the note, at the [HERE] marker. */
    fun inline(): String =
        "The user typed this request inside the note, on the line marked $HERE in the document. Act on that spot:\n" +
            "- When the request asks for content at that spot (a table, a list, a heading, text, a formula, a change to the lines around it), write it in place of the marker and change nothing else. The marker must not stay in the document.\n" +
            "- When the request is about something else (a question, a change somewhere else in the note, another note, an app command), don't do it: answer with exactly $OUT_OF_SCOPE and nothing else. The app then sends it to the chat."

    /**
     * The instructions for setting up a new note: the starter, then the [chosen] template, then the types of note the user already keeps, each shown as an outline without its entries.
     *
     * Types named in [saved] or by [chosen] are left out of the list of types the user keeps.
     */
    fun starter(templates: List<NoteTemplate>, saved: List<String> = emptyList(), chosen: NoteTemplate? = null): String {
        val names = saved + listOfNotNull(chosen?.type)
        val learned = templates.filterNot { type -> names.any { it.equals(type.type, ignoreCase = true) } }
        return listOf(
            STARTER,
            chosen?.let {
                "The user's message matches this saved template. " +
                    "Set the note up exactly like it, keeping this note's title and filling only what the user gave:\n${block(it, "saved-template")}"
            },
            learned.takeIf { it.isNotEmpty() }?.let {
                "The user already keeps these types of note. When their message matches one of them, " +
                    "prefer it to the suggestions above and set the note up like their latest note of " +
                    "that type, shown here as an outline without its entries:\n" +
                    learned.joinToString("\n") { type -> block(type, "template") }
            },
        ).filterNotNull().joinToString("\n\n")
    }

    /** The names of the templates the user keeps, or null when there are none. */
    fun saved(names: List<String>): String? =
        names.takeIf { it.isNotEmpty() }?.let { "The user's saved templates: ${it.joinToString(", ")}." }

    private fun block(template: NoteTemplate, tag: String): String =
        "<$tag type=\"${template.type.replace("\"", "'")}\">\n${template.outline}\n</$tag>"

    /**
     * The Page kind for a note's type, matched by how the type starts. The order matters: the first match wins, and any other type is PLAIN. Null when the type is missing or blank.
     */
    fun kindOf(type: String?): PageKind? =
        type?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { key ->
            when {
                listOf("agenda", "calend").any(key::startsWith) -> PageKind.CALENDAR
                listOf("gastos", "despesas", "expenses", "monthly expenses").any(key::startsWith) ->
                    PageKind.EXPENSES
                listOf("plano de viagem", "viagem", "trip", "travel").any(key::startsWith) ->
                    PageKind.TRIP
                else -> PageKind.PLAIN
            }
        }

    /** The Markdown rules and the size budget of the note. */
    fun rules(limit: Int): String = """
        The note is plain Markdown: headings, lists, task items (- [ ] and - [x]), tables, quotes, callouts (> [!NOTE] Title, with the text on the next > lines) and attachment lines like ![[file name]]. Keep the attachment lines as they are.
        The whole note must fit in $limit characters.
        """.trimIndent()

    /** The rules that belong to this Page's structure. */
    fun kind(kind: PageKind): String? = when (kind) {
        PageKind.PLAIN -> null
        PageKind.CALENDAR -> """
            This note is a calendar. Entries are grouped by week under "## Semana de 2 a 8 nov" (weeks start on Monday; "## Week of Nov 2 to 8" in an English note) and by day under "### Ter, 3 nov" ("### Tue, Nov 3"), in chronological order. Each entry is a task item: "- [ ] 14:00 · Consulta com a Dra. Daniela", or "- [ ] Lembrete" when there is no time.
            Put a new entry in its week and day, creating the headings when they are missing, sorted by time. Work out relative dates ("amanhã", "próxima segunda", "next Friday") from today's date below. A date in the past is still recorded; say so in your sentence.
            """.trimIndent()
        PageKind.EXPENSES -> """
            This note is a monthly expense log. Each expense is a row of the table: the date (dd/mm, or — when it is unknown), the description, the category (Casa, Transporte, Saúde, Lazer, Outros, or the categories the note already uses), the payment (Débito, Crédito, Crédito 4x, Pix, Boleto or —) and the value in the note's currency format. Keep the rows sorted by date, with the undated ones last.
            After every change, work out the line "**Total do mês:**" again as the sum of the value column.
            For a purchase in installments ("4x de 1500,00"), add only the installment of this note's month, with (1/4) after the description, list the purchase under "## Parcelas em aberto" with its total, and offer to add the next installments to the notes of the following months.
            """.trimIndent()
        PageKind.TRIP -> """
            This note is a trip. It may have sections for bookings or flights (a table with the code), lodging, the itinerary or tours, expenses, currency purchases (a table with the date, the amount, the rate and the total, worked out from the amount and the rate), places to come back to and attachments.
            Put each new piece of information in the section the note already has for it, creating the section when it is missing. Keep the placeholders in brackets, like [LOCALIZADOR], until the user gives the real value.
            """.trimIndent()
    }

    /** Today's date, weekday and hour, so "tomorrow" and "next Friday" become real dates. */
    fun context(nowEpochMs: Long, timeZone: TimeZone): String {
        val now = MeetingTime.local(nowEpochMs, timeZone)
        val weekday = now.date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
        val time = "${now.hour.toString().padStart(2, '0')}:${now.minute.toString().padStart(2, '0')}"
        return "Today is $weekday, ${now.date}, $time, in the time zone ${timeZone.id}."
    }

    /**
     * The room for the `<meeting>` blocks, in characters: the prompt's share of the context minus the reply, at two characters per token, less what is already [used] and [RESERVED], kept between 0 and [MAX_TRANSCRIPTS].
     */
    fun room(contextTokens: Int, used: Int): Int = (
        (
            contextTokens.toLong() * SHARE / 100 -
                SmallModel.output(8_000, contextTokens)
            ) * 2 - used - RESERVED
        ).coerceIn(0L, MAX_TRANSCRIPTS.toLong()).toInt()

    /**
     * The transcripts of the meetings the note shows, for a chat beside the note, or null when there are none.
     *
     * Each meeting is cut to an equal share of [maxChars]. Whatever a long transcript loses, it loses by its middle, keeping its start and its end.
     */
    fun meetings(list: List<NoteMeeting>, maxChars: Int, timeZone: TimeZone): String? {
        if (list.isEmpty()) return null
        val share = maxChars / list.size
        val blocks = list.joinToString("\n") { meeting ->
            val local = MeetingTime.local(meeting.startedAtEpochMs, timeZone)
            val time = "${local.date} ${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"
            val title = meeting.title.replace("\"", "'").ifBlank { "Untitled" }
            val live = if (meeting.live) " live=\"true\"" else ""
            val body = meeting.transcript.trim().fit(share).ifEmpty { "(nothing was said yet)" }
            "<meeting title=\"$title\" started=\"$time\"$live>\n$body\n</meeting>"
        }
        return "This note shows the meetings below as transcript cards (the lines like ![Title](aparte://meeting/…)). " +
            "You have their transcripts, so you can answer questions about them, summarize them and copy " +
            "information from them into the note when the user asks. Never say that you can't see them.\n" +
            "In the transcripts, \"Você\" (\"You\" in English) is the user, P1, P2 and so on are other people whose names aren't known, " +
            "R is the meeting's audio when the person is unknown, and lines like [1:05] mark the time from the start. " +
            "A meeting with live=\"true\" is still being recorded: its transcript ends at what was said so far, so talk about it in the present.\n" +
            "Use only what is in a transcript for facts about its meeting, and never paste a whole transcript into the note.\n" + blocks
    }

    /** Keeps the start and the end of a text longer than [limit], with [CUT] between them; empty when the limit can't hold more than the marker. */
    private fun String.fit(limit: Int): String {
        if (length <= limit) return this
        if (limit <= CUT.length) return ""
        val half = (limit - CUT.length) / 2
        return take(half) + CUT + takeLast(half)
    }

    private const val CUT = "\n[… part of the transcript left out: too long for this model …]\n"

    /** How to set up a new, empty note from the user's first message. */
    val STARTER = """
        This note was just created and is still empty, and you opened the conversation by asking the user what it is for. When their message says it, set the note up for that: keep the title, write the header between --- lines with "tipo:" ("type:" in an English note) and a short name of what the note is, add the sections, lists or tables that help with it, and the user's first entries when they gave any. A note can be about anything, like a diary, recipes, a study plan, a project or a shopping list, so build the structure from what the user described. In your sentence, say what you set up and how to ask for the next entries. When their message asks for something else, just do it.
        A note for a meeting that may be held online, like a 1:1, an interview, a client call or a retrospective, ends with the section "## Transcrição" ("## Transcript" in an English note). The app puts the transcript card of each meeting recorded into the note there: keep that section, leave it empty, and never write a transcript into it.
    """.trimIndent()
}
