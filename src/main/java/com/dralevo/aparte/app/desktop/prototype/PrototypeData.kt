/*
 * Supplies fixed sample data for the desktop prototype: one group, four meetings with their
 * transcripts, a finished preparation conversation, a memory note with its template and two memory
 * updates. The planned meeting is built from four answers through the public helpers context, prep
 * and card, which can also be called on their own with other answers. nameFrom and withReminder
 * turn a goal into a meeting name and add reminders to a note. Every transcript goes through
 * sentences, which sets timings, ids and channels from each line's position. The object holds only
 * constants, so each function builds a new value on every call.
 */
package com.dralevo.aparte.app.desktop.prototype

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.feature.meeting.AssistantCard

/**
 * Fixed sample data for the desktop prototype: the group, the meetings, their
 * transcripts, the preparation conversation and the memory note.
 */
internal object PrototypeData {

    // ── Ids the prototype navigates between ──────────────────────────────

    const val GROUP_ID: Long = 1

    /**
     * The four sample meeting ids run from 1 to 4. DAILY_ID has the same value as GROUP_ID, but
     * one names a meeting and the other a group.
     */
    const val DAILY_ID: Long = 1
    const val LEGAL_ID: Long = 2
    const val REFINEMENT_ID: Long = 3
    const val PREPARED_ID: Long = 4

    /**
     * These start well above the fixed ids. Sample meetings use 1 to 4, and the prepared
     * conversation's cards use 1 to 8 (index plus one), so ids counted upward from these values
     * stay clear of them.
     */
    const val FIRST_NEW_ID: Long = 100
    const val FIRST_CARD_ID: Long = 1000

    const val SKILL_ID: String = "prepare"
    /**
     * This is the badge that card puts on every conversation card.
     */
    const val MODEL: String = "Claude Haiku 5.5"
    const val MEMORY_MAX: Int = 8_192
    const val NOW: String = "15:42"

    /** Maximum characters a meeting name taken from a goal keeps before it is trimmed. */
    private const val NAME_MAX: Int = 48

    // ── The Group ────────────────────────────────────────────────────────

    fun groups(): List<ProtoGroup> = listOf(
        ProtoGroup(id = GROUP_ID, name = PrototypeStrings.GROUP_NAME, colorIndex = 0),
    )

    // ── Meetings ─────────────────────────────────────────────────────────

    fun meetings(): List<ProtoMeeting> = listOf(
        // Prepared for but not yet held.
        prepared(),
        // Meetings that already took place.
        ProtoMeeting(
            id = DAILY_ID,
            title = localized(pt = "Daily do squad Pagamentos", en = "Payments squad daily"),
            day = 0,
            time = "09:30",
            minutes = 15,
            status = ProtoStatus.DONE,
            groupId = GROUP_ID,
            sentences = daily(),
        ),
        ProtoMeeting(
            id = LEGAL_ID,
            title = localized(pt = "Alinhamento com o jurídico", en = "Sync with Legal"),
            day = 1,
            time = "16:00",
            minutes = 42,
            status = ProtoStatus.DONE,
            sentences = legal(),
        ),
        ProtoMeeting(
            id = REFINEMENT_ID,
            title = localized(pt = "Refinamento do checkout", en = "Checkout refinement"),
            day = 1,
            time = "11:00",
            minutes = 58,
            status = ProtoStatus.INTERRUPTED,
            groupId = GROUP_ID,
            sentences = refinement(),
        ),
    )

    /**
     * The planned meeting the preparation flow produced: its answers, context,
     * preparation note and the conversation that led to them.
     */
    private fun prepared(): ProtoMeeting {
        // Each of the four answers is used in three places: the answers map, the derived context
        // or note, and the user's replies in the card list below.
        val goal = localized(
            pt = "Decidir se migramos o checkout para o novo PSP ainda este ano.",
            en = "Decide whether we move checkout to the new PSP this year.",
        )
        val people = localized(
            pt = "Diretoria de produto e de finanças, jurídico e eu. Umas 6 pessoas.",
            en = "Product and finance leadership, legal and me. About 6 people.",
        )
        val agenda = localized(
            pt = "Resultados do trimestre, migração do PSP (custo e prazo) e riscos do contrato.",
            en = "Quarter results, the PSP migration (cost and timeline) and contract risks.",
        )
        val status = localized(
            pt = "Integração pronta em homologação, faltam os testes de carga. O contrato está parado no jurídico.",
            en = "Integration ready in staging, load tests still missing. The contract is stuck with legal.",
        )

        // context reads only GOAL, PEOPLE and AGENDA from this map. STATUS reaches the meeting
        // only through prep.
        val answers = mapOf(
            PrepStep.GOAL to goal,
            PrepStep.PEOPLE to people,
            PrepStep.AGENDA to agenda,
            PrepStep.STATUS to status,
        )
        // This gives three lines of the form "label: answer", in the order goal, people, agenda.
        // The status is never part of the context.
        val context = context(answers)
        // With alternate = false, prep returns the full note with discussion points, status, what
        // to say, questions and likely objections.
        val prep = prep(goal = goal, status = status, alternate = false)

        // The conversation that produced it, in the order the wizard ran it.
        val cards = listOf(
            null to PrototypeStrings.Q_GOAL,
            goal to PrototypeStrings.Q_PEOPLE,
            people to PrototypeStrings.Q_AGENDA,
            agenda to PrototypeStrings.proposal(context),
            PrototypeStrings.SAVE_CONTEXT to PrototypeStrings.contextSaved(null),
            PrototypeStrings.PREPARE_YES to PrototypeStrings.Q_STATUS,
            status to PrototypeStrings.prepProposal(prep),
            PrototypeStrings.SAVE_PREP to PrototypeStrings.PREP_SAVED,
        ).mapIndexed { index, (question, answer) ->
            card(id = index + 1L, question = question, text = answer)
        }

        // minutes is null and step is READY because the meeting has been prepared but not held,
        // unlike the DONE and INTERRUPTED samples.
        return ProtoMeeting(
            id = PREPARED_ID,
            title = localized(pt = "Revisão trimestral com a diretoria", en = "Quarterly review with leadership"),
            day = 0,
            time = "08:12",
            minutes = null,
            // A prepared meeting carries no live transcript yet; its record is
            // the conversation and the note it produced.
            status = ProtoStatus.PLANNED,
            context = context,
            prep = prep,
            cards = cards,
            step = PrepStep.READY,
            answers = answers,
        )
    }

    /** A conversation card of the preparation skill. */
    fun card(
        id: Long,
        question: String?,
        text: String,
        status: AssistantStatus = AssistantStatus.DONE,
    ): AssistantCard = AssistantCard(
        id = id,
        skillId = SKILL_ID,
        title = PrototypeStrings.SKILL,
        question = question,
        badge = MODEL,
        status = status,
        text = text,
        error = null,
        anchorMs = 0L,
    )

    /** A meeting's context notes, in the order goal, people, agenda. */
    fun context(answers: Map<PrepStep, String>): String = listOfNotNull(
        answers[PrepStep.GOAL]?.let { "${PrototypeStrings.GOAL_LABEL}: $it" },
        answers[PrepStep.PEOPLE]?.let { "${PrototypeStrings.PEOPLE_LABEL}: $it" },
        answers[PrepStep.AGENDA]?.let { "${PrototypeStrings.AGENDA_LABEL}: $it" },
    ).joinToString("\n")

    /**
     * The next meeting's working name, taken from its goal, shortened at a word
     * boundary and capitalised. `null` when there is no goal yet.
     */
    fun nameFrom(goal: String?): String? {
        // The goal is trimmed first and then loses its trailing dots. A null goal, a blank one, or
        // one made only of dots becomes empty and returns null.
        val topic = goal?.trim()?.trimEnd('.').takeUnless { it.isNullOrEmpty() } ?: return null
        // For example, "Decide whether we move checkout to the new PSP this year" has 56
        // characters. take(48) ends at "…PSP t", cutting back to the last space gives "…new PSP",
        // and "…" is added. If the first 48 characters contain no space, substringBeforeLast keeps
        // all 48, so the name can be up to 49 characters long.
        val short = if (topic.length <= NAME_MAX) topic else topic.take(NAME_MAX).substringBeforeLast(' ') + "…"
        // Only the first character changes case. The rest of the goal keeps the casing the user
        // typed.
        return short.replaceFirstChar { it.uppercase() }
    }

    /**
     * The preparation note built from the goal and the status, in markdown.
     * `alternate` gives the shorter three-point version.
     */
    fun prep(goal: String?, status: String?, alternate: Boolean): String {
        // The goal loses its trailing dots because the full note's template adds its own "." after
        // aim. Only a null goal gets the default aim. An empty goal stays empty.
        val aim = goal?.let { it.trim().trimEnd('.') }
            ?: localized(pt = "alinhar a decisão principal", en = "agree on the main decision")
        // The status is trimmed but keeps its final punctuation, because both templates place it
        // as a whole sentence.
        val report = status?.trim() ?: localized(
            pt = "Conte o que avançou, o que está em andamento e o que está bloqueado.",
            en = "Say what moved forward, what is in progress and what is blocked.",
        )
        // Both templates insert the same aim and report, so they differ only in structure and
        // fixed wording.
        return if (alternate) {
            localized(
                pt = "## Em três pontos\n" +
                    "1. **$aim**\n" +
                    "2. $report\n" +
                    "3. A decisão que você precisa e até quando.\n" +
                    "\n" +
                    "## Abertura\n" +
                    "> \"Tenho dez minutos para chegar a uma decisão. O resto pode seguir por escrito.\"",
                en = "## In three points\n" +
                    "1. **$aim**\n" +
                    "2. $report\n" +
                    "3. The decision you need, and by when.\n" +
                    "\n" +
                    "## Opening\n" +
                    "> \"I need ten minutes to reach a decision. The rest can follow in writing.\"",
            )
        } else {
            // The objections section is a markdown table, so any renderer that shows this note
            // must support tables as well as headings, numbered lists and block quotes.
            localized(
                pt = "## Pontos de discussão\n" +
                    "1. **Objetivo:** $aim.\n" +
                    "2. Custo e prazo de cada opção, lado a lado.\n" +
                    "3. Riscos que dependem de uma decisão hoje.\n" +
                    "4. Próximos passos, com responsável e data.\n" +
                    "\n" +
                    "## Seu status\n" +
                    "- $report\n" +
                    "\n" +
                    "## O que dizer\n" +
                    "> \"Quero sair daqui com uma decisão. Trouxe o custo, o prazo e os riscos de cada caminho para decidirmos juntos.\"\n" +
                    "\n" +
                    "## Perguntas para fazer\n" +
                    "- Quem decide se o prazo mudar?\n" +
                    "- O que precisa estar pronto para seguirmos?\n" +
                    "\n" +
                    "## Objeções prováveis\n" +
                    "| Objeção | Resposta |\n" +
                    "|---|---|\n" +
                    "| \"Não dá para mudar agora.\" | Mostrar o custo de esperar mais um trimestre. |\n" +
                    "| \"O risco é alto.\" | Propor um piloto com parte do tráfego. |",
                en = "## Discussion points\n" +
                    "1. **Goal:** $aim.\n" +
                    "2. Cost and timeline of each option, side by side.\n" +
                    "3. Risks that need a decision today.\n" +
                    "4. Next steps, with an owner and a date.\n" +
                    "\n" +
                    "## Your status\n" +
                    "- $report\n" +
                    "\n" +
                    "## What to say\n" +
                    "> \"I want to leave with a decision. I brought the cost, the timeline and the risks of each path so we can decide together.\"\n" +
                    "\n" +
                    "## Questions to ask\n" +
                    "- Who decides if the timeline changes?\n" +
                    "- What has to be ready for us to move on?\n" +
                    "\n" +
                    "## Likely objections\n" +
                    "| Objection | Answer |\n" +
                    "|---|---|\n" +
                    "| \"We can't change it now.\" | Show the cost of waiting another quarter. |\n" +
                    "| \"The risk is too high.\" | Propose a pilot with part of the traffic. |",
            )
        }
    }

    /**
     * Folds a mid-meeting reminder into the note, under a reminders section
     * that is added the first time.
     */
    fun withReminder(prep: String, text: String): String {
        // The heading is built the same way on every call, so a reminder added later finds the
        // section that the first reminder created.
        val heading = "## ${PrototypeStrings.REMINDERS}"
        // For example, with prep "A", the first reminder "x" gives "A\n\n## Reminders heading\n-
        // x", and a second reminder "y" then only appends "\n- y". Because the check looks for the
        // heading anywhere in the note, a note whose text already contains that heading gets only
        // a bullet, added at its end.
        return if (prep.contains(heading)) prep + "\n- $text" else "$prep\n\n$heading\n- $text"
    }

    // ── The Memory ───────────────────────────────────────────────────────

    /** The memory note the prototype shows. */
    fun memory(): String = localized(
        pt = """
        # Memória

        ## Sobre mim
        - Gerente de produto do squad Pagamentos.
        - Prefere respostas curtas, com riscos e prazos em destaque.

        ## Rotina
        - Daily do squad às 9h30, de segunda a sexta.
        - Alinhamento com o jurídico às quintas.

        ## Reuniões que se repetem
        - Daily do squad Pagamentos: bloqueios e status do checkout.
        - Refinamento do checkout a cada duas semanas.

        ## Trabalho atual
        - Migração do checkout para o novo provedor de pagamentos (PSP), prevista para dezembro.
        - Revisão trimestral com a diretoria nesta sexta.
        """.trimIndent(),
        en = """
        # Memory

        ## About me
        - Product manager of the Payments squad.
        - Prefers short answers, with risks and deadlines highlighted.

        ## Routine
        - Squad daily at 9:30, Monday to Friday.
        - Sync with Legal on Thursdays.

        ## Recurring meetings
        - Payments squad daily: blockers and checkout status.
        - Checkout refinement every two weeks.

        ## Current work
        - Moving checkout to the new payment service provider (PSP), planned for December.
        - Quarterly review with leadership this Friday.
        """.trimIndent(),
    )

    /** The empty memory template. */
    fun template(): String = localized(
        pt = "# Memória\n\n## Sobre mim\n\n## Rotina\n\n## Reuniões que se repetem\n\n## Trabalho atual\n\n## Preferências\n",
        en = "# Memory\n\n## About me\n\n## Routine\n\n## Recurring meetings\n\n## Current work\n\n## Preferences\n",
    )

    /**
     * Each update pairs a change summary, marked "+" for an addition or "~" for a change, with the
     * exact line it produced. That line appears word for word in memory() in both languages.
     */
    fun updates(): List<MemoryUpdate> = listOf(
        MemoryUpdate(
            id = 1,
            time = localized(pt = "hoje às 09:47", en = "today at 09:47"),
            source = localized(pt = "Daily do squad Pagamentos", en = "Payments squad daily"),
            change = localized(
                pt = "+ Trabalho atual: revisão trimestral com a diretoria nesta sexta.",
                en = "+ Current work: quarterly review with leadership this Friday.",
            ),
            line = localized(
                pt = "- Revisão trimestral com a diretoria nesta sexta.",
                en = "- Quarterly review with leadership this Friday.",
            ),
        ),
        MemoryUpdate(
            id = 2,
            time = localized(pt = "ontem às 16:45", en = "yesterday at 16:45"),
            source = localized(pt = "Alinhamento com o jurídico", en = "Sync with Legal"),
            change = localized(
                pt = "~ Rotina: o alinhamento com o jurídico passou para as quintas.",
                en = "~ Routine: the sync with Legal moved to Thursdays.",
            ),
            line = localized(
                pt = "- Alinhamento com o jurídico às quintas.",
                en = "- Sync with Legal on Thursdays.",
            ),
        ),
    )

    // ── Transcripts ──────────────────────────────────────────────────────

    /** The live transcript: the decision conversation. A `null` speaker is
     *  the user on the microphone. */
    fun live(): List<LiveSentence> = sentences(
        listOf(
            1 to localized(
                pt = "Bom dia a todos. Vamos começar pela revisão do trimestre.",
                en = "Good morning, everyone. Let's start with the quarter review.",
            ),
            null to localized(
                pt = "Antes, quero alinhar o objetivo: sair daqui com a decisão sobre o novo provedor.",
                en = "First, I want to align on the goal: leave here with a decision on the new provider.",
            ),
            2 to localized(
                pt = "Faz sentido. Qual é o impacto se a migração ficar para janeiro?",
                en = "Makes sense. What is the impact if the migration slips to January?",
            ),
            null to localized(
                pt = "Perdemos a janela de fim de ano e seguimos pagando a taxa atual por mais um trimestre.",
                en = "We miss the year-end window and keep paying the current fee for another quarter.",
            ),
            1 to localized(
                pt = "Então precisamos decidir hoje. Quem cuida do contrato?",
                en = "Then we need to decide today. Who owns the contract?",
            ),
        ),
    )

    /**
     * With four lines, the ids run from 1 to 4 and the last sentence ends at 4 000 + 3 × 9 000 + 6
     * 000 = 37 000 ms. The third line has a null speaker, so it is the microphone.
     */
    private fun daily(): List<LiveSentence> = sentences(
        listOf(
            1 to localized(
                pt = "Ontem terminei a tela de pagamento com Pix.",
                en = "Yesterday I finished the Pix payment screen.",
            ),
            2 to localized(
                pt = "Eu sigo nos testes de carga do novo PSP. Devo fechar hoje.",
                en = "I'm still on the load tests for the new PSP. Should wrap up today.",
            ),
            null to localized(
                pt = "Algum bloqueio para a revisão de sexta?",
                en = "Any blockers for Friday's review?",
            ),
            2 to localized(
                pt = "O contrato ainda está com o jurídico.",
                en = "The contract is still with legal.",
            ),
        ),
    )

    /**
     * This has three lines, so the sentences span 4 000 to 28 000 ms. Speaker 1 is on the call,
     * and the middle line comes from the microphone.
     */
    private fun legal(): List<LiveSentence> = sentences(
        listOf(
            1 to localized(
                pt = "A cláusula de multa precisa de um limite.",
                en = "The penalty clause needs a cap.",
            ),
            null to localized(
                pt = "Conseguimos um rascunho até quinta?",
                en = "Can we get a draft by Thursday?",
            ),
            1 to localized(
                pt = "Sim, mando até quarta à noite.",
                en = "Yes, I'll send it by Wednesday night.",
            ),
        ),
    )

    /**
     * Like legal, this has three lines with the same timing. Speakers 1 and 2 come from the call,
     * and the middle line is the user.
     */
    private fun refinement(): List<LiveSentence> = sentences(
        listOf(
            1 to localized(
                pt = "Vamos quebrar a história do estorno em duas.",
                en = "Let's split the refund story in two.",
            ),
            null to localized(
                pt = "Concordo. A primeira parte cabe nesta sprint.",
                en = "Agreed. The first part fits this sprint.",
            ),
            2 to localized(
                pt = "Falta definir o comportamento quando o PSP cair.",
                en = "We still need to define what happens when the PSP is down.",
            ),
        ),
    )

    /**
     * Each sentence lasts 6 s and the next starts 9 s after the previous one, which leaves a 3 s
     * gap. The first starts at 4 s. For example, index 2 runs from 22 000 to 28 000 ms.
     * sentenceId is 1-based.
     */
    private fun sentences(lines: List<Pair<Int?, String>>): List<LiveSentence> = lines.mapIndexed { index, (speaker, text) ->
        val startMillis = 4_000L + index * 9_000L
        // Timing and ids depend only on position, so every transcript starts again at 4 000 ms and
        // sentence id 1. An id identifies a sentence only within its own list. Every sample
        // sentence is marked final, and the speaker number is passed through unchanged.
        LiveSentence(
            // No speaker means the user on the microphone; anything else is
            // what the call carried.
            channel = if (speaker == null) SourceKind.MICROPHONE else SourceKind.SYSTEM,
            sentenceId = index + 1L,
            startMs = startMillis,
            endMs = startMillis + 6_000L,
            text = text,
            final = true,
            speaker = speaker,
        )
    }
}
