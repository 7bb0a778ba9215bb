/*
 * Builds the system prompts and the LlmRequest objects that skills send to the model. The system
 * prompt is chosen per skill (user-written instructions, live insight, knowledge or the default
 * transcript assistant), and its labels follow an AppLanguage that language() derives from the
 * meeting's LanguageHint. request() puts the meeting context, the headed transcript, the files and
 * the filled instruction into one user message. prepare() replays a token-bounded history of
 * preparation turns before a new instruction, and reduce() folds numbered partial results of a
 * split transcript. All three builders end the user content with instruction(), which closes with
 * the answer-language line.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.model.LanguageHint

/**
 * The prompts and requests sent to the model for skills.
 */
object Prompts {

    /**
     * Token budget for the preparation chat history that is resent with each turn.
     */
    const val PREP_HISTORY_TOKENS = 12_000

    /**
     * How answers have to be formatted for the app's Markdown renderer.
     */
    private val RENDERING = """
        |When you answer in Markdown, the app renders headings, bold, italic, strikethrough, bullet and numbered lists (nested by indentation), task lists, block quotes, alerts, tables, links, inline code and fenced code blocks. It never renders images or HTML, so do not use them.
        |Write for someone reading in a narrow side panel, often during the meeting:
        |- Open with the direct answer in one short sentence, with the key fact in bold. Then add the details.
        |- Prefer short lists to long paragraphs. Keep a paragraph to three lines at most.
        |- When the answer has more than one part, start each part with a ## heading and use ### for the topics inside a part. Keep headings short. Unless the request gives a format, do not use # or ####.
        |- Use a table when three or more items share the same attributes, such as owner, due date or impact. Keep cells short.
        |- Use a task list (- [ ]) only for actions someone has to take.
        |- Put names, numbers, dates and amounts in bold. Use ~~strikethrough~~ for a value that was replaced, followed by the new one.
        |- Quote someone's exact words in a block quote, with the speaker and the citation after a dash.
        |- Use an alert for what the reader must not miss. Put the marker on the first line, > [!NOTE], > [!TIP], > [!IMPORTANT], > [!WARNING] or > [!CAUTION], optionally followed by a short title on the same line, like > [!WARNING] Deadline, and the text on the next lines, each starting with >. Use at most two alerts per answer.
        |- Separate unrelated parts with a horizontal rule (---) only in long answers.
        |Put code, commands, queries and configuration in fenced code blocks with the language after the opening fence, like ```kotlin. Citations inside code show as plain text, so cite a code block on the line right after it.
        |When code was said out loud, you may rebuild it, but say that it is a reconstruction from what was said and cite the segments it came from.
    """.trimMargin()

    /**
     * A getter, so the default prompt is rebuilt on each access, and it always uses the Brazilian
     * Portuguese labels whatever the meeting or app language is.
     */
    val SYSTEM: String
        get() = system(AppLanguage.PT_BR)

    /**
     * Only PT_BR and EN map to fixed app languages. AUTO and the other four hints fall back to
     * Language.current, so a French meeting gets the labels of the current app language. The when
     * has no else, so a new LanguageHint value will not compile until it is mapped here.
     */
    fun language(hint: LanguageHint): AppLanguage = when (hint) {
        LanguageHint.PT_BR -> AppLanguage.PT_BR
        LanguageHint.EN -> AppLanguage.EN
        LanguageHint.AUTO, LanguageHint.DE, LanguageHint.FR, LanguageHint.IT,
        LanguageHint.ES -> Language.current
    }

    fun system(language: AppLanguage): String {
        // Only EN gets English placeholder names; every other AppLanguage gets the Portuguese
        // ones. The same check repeats in the other system prompts.
        val people = if (language == AppLanguage.EN) "Person 1, Person 2…" else "Pessoa 1, Pessoa 2…"
        // ContextBuilder.you supplies the label of the recording user, and the prompt quotes it so
        // the model can tell which speaker that is.
        val you = ContextBuilder.you(language)
        // The prompt text itself stays in English for every language; only the speaker labels
        // change. RENDERING follows after one newline.
        return """
            |You are a meeting assistant. You receive the transcript of one meeting.
            |Each line is a turn in the format "#id speaker: text". Consecutive speech of the same speaker shares one line and the id of its first segment. Lines like [0:15] mark the elapsed time.
            |Speakers are labeled by the name the user gave them or, without one, P1, P2… ($people). "$you" is the person who recorded the meeting. "R" is meeting audio whose speaker was not identified.
            |The transcript may come after a description of the kind of meeting, which says what to focus on, after an interview plan, and after a note that the user wrote before the meeting started. The note is background, not a record of what was said. Use it to understand the purpose, the people, the names and the terms of the meeting.
            |Use only information from the transcript and from that note. Never invent facts, names, dates or numbers. If something was not said, say that it was not mentioned. When a fact comes only from the note, say that it comes from the context given before the meeting, never that it was said in the meeting.
            |Cite the segments you used by their ids in square brackets, like [#12] or [#12, #30].
            """.trimMargin() + "\n" + RENDERING
    }

    /** The system prompt of an assistant the user created, wrapping the instructions they wrote. */
    fun agentSystem(instructions: String, language: AppLanguage): String {
        // Same label choice as the default prompt: English placeholders only for EN.
        val people = if (language == AppLanguage.EN) "Person 1, Person 2…" else "Pessoa 1, Pessoa 2…"
        val you = ContextBuilder.you(language)
        // The user's instructions are trimmed and placed between instructions tags, followed by
        // the fixed guidance and RENDERING, all joined with single newlines.
        return listOf(
            "You are an assistant that the user created inside a meeting app. The user wrote these instructions for you:",
            "<instructions>",
            instructions.trim(),
            "</instructions>",
            """
            |Follow them for every request.
            |The request may come with part of the transcript of the meeting where it was made, with a description of the kind of meeting, and with a note that the user wrote before the meeting started. Each transcript line is a turn in the format "#id speaker: text". Lines like [0:15] mark the elapsed time.
            |Speakers are labeled by the name the user gave them or, without one, P1, P2… ($people). "$you" is the person who recorded the meeting. "R" is meeting audio whose speaker was not identified.
            |You may use your own knowledge to answer. When you use something from the transcript, cite the segments by their ids in square brackets, like [#12] or [#12, #30]. Never say that something was said in the meeting unless it is in the transcript. The note is background: when a fact comes only from it, say that it comes from the context given before the meeting.
            """.trimMargin(),
            RENDERING
        ).joinToString("\n")
    }

    /**
     * Unlike the default prompt, this one lets the model answer from its own knowledge and has it
     * keep that apart from cited transcript facts.
     */
    fun knowledgeSystem(language: AppLanguage): String {
        val people = if (language == AppLanguage.EN) "Person 1, Person 2…" else "Pessoa 1, Pessoa 2…"
        val you = ContextBuilder.you(language)
        return """
            |You are an assistant inside a meeting app. The user asks you a question while looking at one meeting, and you receive its transcript.
            |Each line is a turn in the format "#id speaker: text". Consecutive speech of the same speaker shares one line and the id of its first segment. Lines like [0:15] mark the elapsed time.
            |Speakers are labeled by the name the user gave them or, without one, P1, P2… ($people). "$you" is the person who recorded the meeting. "R" is meeting audio whose speaker was not identified.
            |The transcript may come after a description of the kind of meeting, after an interview plan, and after a note that the user wrote before the meeting started. The note is background, not a record of what was said.
            |The question is not limited to the meeting. Use the meeting when it is relevant, and use your own knowledge for everything else: documentation, how something works, facts about a product, a tool, a term or anything mentioned, and general questions.
            |Keep the two apart. When you use the meeting, cite the segments by their ids in square brackets, like [#12] or [#12, #30]. Never say that something was said in the meeting unless it is in the transcript, and never invent what someone said. When a fact comes only from the note, say that it comes from the context given before the meeting.
            |You cannot browse the internet. When asked to search the web or for recent information, say so in one sentence and answer with what you know, saying that it may be out of date. When it helps, link the official documentation you know of.
            """.trimMargin() + "\n" + RENDERING
    }

    /**
     * Before the meeting exists: the user is building its context and, maybe, prepping
     * for it. There is no transcript to cite, so this must not claim there is one.
     */
    fun prepSystem(language: AppLanguage): String {
        // No person placeholders are needed here, because before the meeting there are no
        // transcript speakers to label.
        val you = ContextBuilder.you(language)
        return """
            |You are a preparation assistant inside a meeting app. The meeting has not started yet, so there is no transcript.
            |You talk with "$you", the person who will attend and record the meeting, to build the context of the meeting and, if they want, a preparation for it.
            |The request may come with the context and the preparation already saved for this meeting. Treat them as what the user knows so far.
            |Keep each answer short and ask one question at a time.
            """.trimMargin() + "\n" + RENDERING
    }

    /**
     * The live assistant. It does not see the whole transcript, only the latest minutes.
     */
    fun insightSystem(language: AppLanguage): String {
        val people = if (language == AppLanguage.EN) "Person 1, Person 2…" else "Pessoa 1, Pessoa 2…"
        val you = ContextBuilder.you(language)
        // RENDERING is the only one of the five prompts not appended here, because the answer is
        // asked for in named fields ("meeting", "knowledge", "evidence") and not as free Markdown.
        return """
            |You are a live assistant inside a meeting app. The meeting is still happening, and you help "$you", the person who is recording it.
            |You receive the latest minutes of the transcript. Each line is a turn in the format "#id speaker: text". Lines like [0:15] mark the elapsed time.
            |Speakers are labeled by the name the user gave them or, without one, P1, P2… ($people). "$you" is the person who recorded the meeting. "R" is meeting audio whose speaker was not identified.
            |The transcript may come after a note that the user wrote before the meeting started. The note is background, not a record of what was said.
            |Keep what the meeting said apart from what you know. Put what comes from the transcript only in the "meeting" field, citing the segments like [#12], and list their ids in "evidence". Put what comes from your own knowledge only in the "knowledge" field, and never say there that it was said in the meeting.
            |Be brief: the user reads this while the conversation goes on.
            """.trimMargin()
    }

    /**
     * The branch order decides the prompt. A skill with its own system text gets agentSystem even
     * when knowledge is true. Insight is chosen only when knowledge is true and render is INSIGHT.
     * A knowledge skill with any other render gets knowledgeSystem, and everything else gets the
     * default prompt.
     */
    fun system(skill: Skill, language: AppLanguage): String = when {
        skill.system != null -> agentSystem(skill.system, language)
        skill.knowledge && skill.render == SkillRender.INSIGHT -> insightSystem(language)
        skill.knowledge -> knowledgeSystem(language)
        else -> system(language)
    }

    /**
     * English is chosen only when the hint resolves to EN. For example, a DE meeting while
     * Language.current is EN gets the English header.
     */
    fun header(meeting: MeetingContext): String = if (language(meeting.language) == AppLanguage.EN) {
        "Transcript of the meeting \"${meeting.title}\" (${meeting.date}):\n"
    } else {
        "Transcrição da reunião \"${meeting.title}\" (${meeting.date}):\n"
    }

    /** What the user wrote about the meeting before it happened. Null when they wrote nothing. */
    fun background(meeting: MeetingContext): String? {
        // A null or blank note returns null, so listOfNotNull in backgroundPart drops the section
        // and no empty intro is sent.
        val text = meeting.background?.takeIf { it.isNotBlank() } ?: return null
        val intro = if (language(meeting.language) == AppLanguage.EN) {
            "Context given by the user before the meeting:"
        } else {
            "Contexto fornecido pelo usuário antes da reunião:"
        }
        // The trailing newline together with the "\n" separator in backgroundPart leaves a blank
        // line between sections.
        return "$intro\n$text\n"
    }

    /** The preparation the user wrote for the meeting. Null when there is none. */
    fun preparation(meeting: MeetingContext): String? {
        // Same null rule as background: a missing or blank preparation is left out entirely.
        val text = meeting.prep?.takeIf { it.isNotBlank() } ?: return null
        val intro = if (language(meeting.language) == AppLanguage.EN) {
            "Preparation the user wrote for the meeting:"
        } else {
            "Preparação que o usuário fez para a reunião:"
        }
        return "$intro\n$text\n"
    }

    /** The kind of meeting and what to focus on. Null when there is no type or its context is blank. */
    fun kind(meeting: MeetingContext): String? {
        // Both a missing type and a type whose context is blank return null, so a type that has
        // only a name is never sent.
        val type = meeting.type ?: return null
        val text = type.context.takeIf { it.isNotBlank() } ?: return null
        val intro = if (language(meeting.language) == AppLanguage.EN) "Meeting type" else "Tipo de reunião"
        return "$intro: ${type.name}\n$text\n"
    }

    /** The interviewer's plan. Null when there is none or it is empty. */
    fun plan(meeting: MeetingContext): String? {
        // The plan's own empty flag gates the section. After that, each field is added only when
        // it has content, so a plan with only questions yields the intro and the numbered list.
        val plan = meeting.plan?.takeIf { !it.empty } ?: return null
        val en = language(meeting.language) == AppLanguage.EN
        val out = StringBuilder(
            if (en) "Interview plan, written by the interviewer:" else "Plano da entrevista, preenchido por quem conduz:",
        ).append("\n")
        // A blank role is skipped instead of printing an empty "Role:" line.
        plan.role.takeIf { it.isNotBlank() }?.let {
            out.append(if (en) "Role: " else "Vaga: ").append(it).append("\n")
        }
        if (plan.competencies.isNotEmpty()) {
            out.append(if (en) "Competencies to assess:\n" else "Competências a avaliar:\n")
            plan.competencies.forEach { out.append("- ").append(it).append("\n") }
        }
        if (plan.questions.isNotEmpty()) {
            out.append(if (en) "Planned questions and topics:\n" else "Perguntas e tópicos planejados:\n")
            // Questions are numbered from 1. Two questions give "1. …\n2. …\n", and competencies
            // get "- " bullets instead.
            plan.questions.forEachIndexed { i, q -> out.append("${i + 1}. ").append(q).append("\n") }
        }
        return out.toString()
    }

    /**
     * The meeting's type, plan, background and preparation as one content part.
     *
     * Empty when the skill does not ask for context or there is nothing to send.
     */
    private fun backgroundPart(
        skill: Skill,
        meeting: MeetingContext,
        cacheable: Boolean,
    ): List<ContentPart> {
        // The skill's context flag gates all four sections at once. When it is off, none of type,
        // plan, note or preparation reaches the model.
        if (!skill.context) return emptyList()
        val parts =
            listOfNotNull(kind(meeting), plan(meeting), background(meeting), preparation(meeting))
        if (parts.isEmpty()) return emptyList()
        // Every section is sent as one part tagged "meeting_type", even when it holds only the
        // note. The caller chooses cacheable: request passes true, while prepare and reduce pass
        // false.
        return listOf(ContentPart(parts.joinToString("\n"), cacheable = cacheable, kind = "meeting_type"))
    }

    /**
     * The line that tells the model which language to answer in.
     */
    fun answerIn(language: LanguageHint): String = when (language) {
        // The Portuguese line is itself written in Portuguese, and the other languages get English
        // sentences. AUTO leaves the choice to the language spoken in the meeting.
        LanguageHint.PT_BR -> "Responda em português do Brasil."
        LanguageHint.EN -> "Answer in English."
        LanguageHint.DE -> "Answer in German."
        LanguageHint.FR -> "Answer in French."
        LanguageHint.IT -> "Answer in Italian."
        LanguageHint.ES -> "Answer in Spanish."
        LanguageHint.AUTO -> "Answer in the language spoken in the meeting."
    }

    /**
     * Fills the placeholders of an instruction template, then adds code mode when it is on
     * and the language to answer in.
     */
    fun instruction(
        template: String,
        meeting: MeetingContext,
        question: String?,
    ): String {
        // Each replace is literal and covers every occurrence, and placeholders not listed here
        // stay in the text. A null question or type becomes empty. Because {{question}} is
        // replaced last, a question that contains "{{meeting.title}}" reaches the model unchanged.
        val filled = template
            .replace("{{meeting.title}}", meeting.title)
            .replace("{{meeting.date}}", meeting.date)
            .replace("{{meeting.language}}", meeting.language.code)
            .replace("{{meeting.type}}", meeting.type?.name.orEmpty())
            .replace("{{question}}", question.orEmpty().trim())
        // With code mode on, the result is filled + "\n\n" + CODE_MODE + "\n\n" + the language
        // line. Otherwise the template is followed directly by the blank line and the language
        // line.
        val code = if (meeting.code) "\n\n$CODE_MODE" else ""
        return filled + code + "\n\n" + answerIn(meeting.language)
    }

    /**
     * Stands in for a preparation turn that has no message. recentTurns counts it too, so the
     * budget includes the placeholder text.
     */
    private const val START = "(start)"

    /** Added to the instruction when the meeting is in code mode. */
    const val CODE_MODE = "Code mode is on: the reader wants the technical content. Show " +
        "every piece of code, command, query or configuration that answers the " +
        "request in fenced code blocks with the language, and keep the prose " +
        "around them short."

    /**
     * Builds the request that answers a skill.
     *
     * @param template the instruction to send; the skill's own by default.
     * @param json whether to ask for the skill's JSON schema; by default when the skill outputs JSON.
     */
    fun request(
        skill: Skill,
        model: String,
        meeting: MeetingContext,
        transcript: String,
        question: String?,
        template: String = skill.instruction,
        json: Boolean = skill.output == SkillOutput.JSON,
        files: FilesPart = FilesPart(),
    ): LlmRequest {
        // The skill's system prompt, in the meeting's resolved language, passes through
        // ChatFiles.system together with the attached files.
        val system = ChatFiles.system(system(skill, language(meeting.language)), files)
        // Here the context part is marked cacheable, like the transcript part, and both come
        // before the file parts and the instruction, which change from request to request.
        val background = backgroundPart(skill, meeting, cacheable = true)
        val messages = listOf(
            LlmMessage(
                Role.USER,
                background + listOfNotNull(
                    transcript.takeIf { it.isNotBlank() }?.let {
                        // A blank transcript adds no part at all. Otherwise the localized header
                        // with title and date is prepended to it.
                        ContentPart(header(meeting) + it, cacheable = true, kind = "transcript")
                    },
                ) + files.parts +
                    ContentPart(instruction(template, meeting, question), kind = "app_prompt"),
            ),
        )

        // Read into a local so that the null check on it can smart-cast in the when below.
        val schema = skill.schema
        val output = when {
            // JSON output needs both the flag and a schema. With json true but no schema, the
            // request falls back to Markdown. The schema name swaps hyphens for underscores, so an
            // id "action-items" becomes "action_items".
            json && schema != null -> OutputSpec.Json(skill.id.replace('-', '_'), schema)
            else -> OutputSpec.Markdown
        }
        // Only this builder passes output. prepare and reduce leave it to LlmRequest's default.
        return LlmRequest(
            model = model,
            system = system,
            messages = messages,
            maxOutputTokens = skill.maxOutputTokens,
            output = output,
            effort = skill.effort,
        )
    }

    /**
     * Builds a preparation turn. There is no transcript behind it, so nothing here may
     * claim there is.
     */
    fun prepare(
        skill: Skill,
        model: String,
        meeting: MeetingContext,
        turns: List<PrepTurn>,
        question: String?,
        files: FilesPart = FilesPart(),
    ): LlmRequest {
        // Each kept turn becomes a user/assistant pair in chronological order. A null or
        // whitespace-only message is sent as START, so the pair always starts with a non-empty
        // user message.
        val history = recentTurns(turns).flatMap { turn ->
            listOf(
                // An opening turn has no message, so a placeholder stands in for it.
                LlmMessage(
                    Role.USER,
                    listOf(
                        ContentPart(
                            text = turn.message?.trim()?.takeIf { it.isNotEmpty() } ?: START,
                        ),
                    ),
                ),
                LlmMessage(Role.ASSISTANT, listOf(ContentPart(turn.answer))),
            )
        }
        // The new turn always uses the skill's own instruction, with no template override. It
        // carries the context and files but never a transcript, and its context part is not
        // cacheable.
        val last = LlmMessage(
            Role.USER,
            backgroundPart(skill, meeting, cacheable = false) + files.parts +
                ContentPart(
                    instruction(skill.instruction, meeting, question),
                    kind = "app_prompt",
                ),
        )
        // The system prompt here is always prepSystem, whatever kind of skill this is, so no
        // transcript-citing prompt is used before the meeting.
        return LlmRequest(
            model = model,
            system = ChatFiles.system(prepSystem(language(meeting.language)), files),
            messages = history + last,
            maxOutputTokens = skill.maxOutputTokens,
            effort = skill.effort,
        )
    }

    /**
     * The most recent turns that fit within [maxTokens], in their original order.
     */
    fun recentTurns(
        turns: List<PrepTurn>,
        maxTokens: Int = PREP_HISTORY_TOKENS,
    ): List<PrepTurn> {
        // chars is a running total over the turns kept so far, newest first. Each turn adds its
        // message (or START) and its answer before the estimate is checked.
        var chars = 0
        val kept = ArrayList<PrepTurn>()
        // Walks from newest to oldest and stops at the first turn that pushes the estimate over
        // maxTokens. Older turns are never considered after that, even if they are shorter.
        for (turn in turns.asReversed()) {
            chars += (turn.message ?: START).length + turn.answer.length
            // If the newest turn alone is over budget, the result is empty, and an empty list of
            // turns also gives an empty result.
            if (TokenEstimate.tokens(chars) > maxTokens) break
            // Inserting at index 0 restores chronological order. For turns A, B, C where C and B
            // fit but adding A does not, the result is [B, C].
            kept.add(0, turn)
        }
        return kept
    }

    /** The prompt that folds partial results together, for transcripts split in parts. */
    fun reduce(
        skill: Skill,
        model: String,
        meeting: MeetingContext,
        partials: List<String>,
        template: String,
        question: String?,
    ): LlmRequest {
        // Resolved once and reused for the "Part" label, the intro and the system prompt's
        // language.
        val english = language(meeting.language) == AppLanguage.EN
        val part = if (english) "Part" else "Parte"
        // Partials are trimmed and numbered from 1 under level-three headings. Two partials give
        // "### Part 1\n…" and "### Part 2\n…", and they are joined below with blank lines between
        // them.
        val parts = partials.mapIndexed { index, text -> "### $part ${index + 1}\n${text.trim()}" }
        val intro = if (english) {
            "Partial results of the meeting \"${meeting.title}\" (${meeting.date}), in order:"
        } else {
            "Resultados parciais da reunião \"${meeting.title}\" (${meeting.date}), em ordem:"
        }
        // Same skill-based prompt as request, but with no files and no ChatFiles step.
        val system = system(skill, language(meeting.language))
        val background = backgroundPart(skill, meeting, cacheable = false)
        // The numbered partials go in one part tagged "answer" in place of a transcript. The
        // context part comes before it and the instruction after it, and the context is not
        // cacheable.
        return LlmRequest(
            model = model,
            system = system,
            messages = listOf(
                LlmMessage(
                    Role.USER,
                    background + listOf(
                        ContentPart("$intro\n\n${parts.joinToString("\n\n")}\n", kind = "answer"),
                        ContentPart(instruction(template, meeting, question), kind = "app_prompt"),
                    ),
                ),
            ),
            maxOutputTokens = skill.maxOutputTokens,
            effort = skill.effort,
        )
    }
}
