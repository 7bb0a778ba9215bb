package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.AgentDraft
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.StoredAgent

/**
 * Carries out the chat's edit commands on memory, skills, meeting types, assistants and note
 * templates. Each saved change comes with an undo.
 */
class ChatEdits(
    private val assist: DocAssist,
    private val memory: UserMemory,
    private val custom: Customizations,
    private val agents: AgentRepository,
    private val templates: TemplateLibrary,
    private val clock: WallClock,
) {

    /**
     * run relies on this check. Only commands listed in COMMANDS are routed to it.
     */
    fun handles(call: AppCommandCall): Boolean = call.command in COMMANDS

    /**
     * The names and ids the edit commands can refer to, so the model knows what exists before it
     * picks one.
     */
    suspend fun catalog(): String {
        val skills = custom.entries(CustomKind.SKILL).joinToString(", ") { "${it.name} (${it.id})" }
        val types = custom.entries(CustomKind.TYPE).joinToString(", ") { "${it.name} (${it.id})" }
        val assistants = agents.agents().joinToString(", ") { it.name }
        val saved = templates.all().joinToString(", ") { it.name }
        return listOf(
            "What the edit commands can change. Use these names in the name attribute:",
            "- Skills: ${skills.ifEmpty { "none" }}",
            "- Meeting types: ${types.ifEmpty { "none" }}",
            "- Assistants: ${assistants.ifEmpty { "none" }}",
            "- Note templates: ${saved.ifEmpty { "none" }}",
        ).joinToString("\n")
    }

    suspend fun run(target: ModelTarget, call: AppCommandCall): AppCommandResult {
        // A call without a change fails before any lookup or model request.
        val change = call.arg("change")
            ?: return AppCommandResult.Failed(ChatEditStrings.NO_CHANGE)
        val name = call.arg("name")
        return when (call.command) {
            AppCommand.EDIT_MEMORY -> memory(target, change)
            AppCommand.EDIT_SKILL -> custom(target, CustomKind.SKILL, name, change)
            AppCommand.EDIT_TYPE -> custom(target, CustomKind.TYPE, name, change)
            AppCommand.EDIT_AGENT -> agent(target, name, change)
            AppCommand.EDIT_TEMPLATE -> template(target, name, change)
            // handles() is the gate; other commands are not edits.
            else -> AppCommandResult.Failed(ChatEditStrings.NO_CHANGE)
        }
    }

    // --- Memory ---

    private suspend fun memory(target: ModelTarget, change: String): AppCommandResult {
        val what = ChatEditStrings.MEMORY
        val current = memory.state.value
        // Memory that is not loaded is refused before the model is asked.
        if (!current.loaded) return AppCommandResult.Failed(ChatEditStrings.MEMORY_OFF)

        // Memory text is never rejected here, because the check always returns no problems.
        return then(ask(target, DocKind.MEMORY, what, current.text, change, 8_000, check = { emptyList() }), { reply, text ->
            // The model's reply describes the change; without one the request itself is kept.
            if (!memory.learn(text, reply.ifBlank { change })) {
                AppCommandResult.Done(ChatEditStrings.unchanged(what))
            } else {
                // This is read straight after learn reported a change, so the undo targets that
                // update. first() throws if learn returned true without recording one.
                val update = memory.state.value.updates.first()
                AppCommandResult.Done(
                    label = ChatEditStrings.updated(what),
                    undo = { memory.undo(update) },
                )
            }
        })
    }

    // --- Skills and meeting types ---

    private suspend fun custom(
        target: ModelTarget,
        kind: CustomKind,
        query: String?,
        change: String,
    ): AppCommandResult {
        val label = if (kind == CustomKind.SKILL) ChatEditStrings.SKILL_KIND else ChatEditStrings.TYPE_KIND
        // A null name means a new entry. On Many or None, the return leaves custom itself, because
        // let is inline, so nothing is asked of the model.
        val entry = query?.let { name ->
            when (val found = pick(name, custom.entries(kind))) {
                is Matched.One -> found.item
                is Matched.Many ->
                    return AppCommandResult.Failed(which(found.items.map { it.name }))
                Matched.None ->
                    return AppCommandResult.Failed(ChatEditStrings.notFound(label, name))
            }
        }
        // The entry's stored text, or the blank template for a new one.
        val draft = entry?.let { custom.text(kind, it.id) } ?: custom.template(kind)
        val title = entry?.name
            ?: draft.lines().firstOrNull { it.startsWith("name:") }?.substringAfter(':')?.trim().orEmpty()
        val what: (String) -> String = if (kind == CustomKind.SKILL) {
            ChatEditStrings::skill
        } else {
            ChatEditStrings::type
        }
        // The skill ids a type can refer to.
        val skills = if (kind == CustomKind.TYPE) custom.entries(CustomKind.SKILL).map { it.id } else emptyList()
        val doc = if (kind == CustomKind.SKILL) DocKind.SKILL else DocKind.TYPE
        // Ids of the other entries of this kind; the edited document may not reuse one.
        val taken = custom.entries(kind).map { it.id }.toSet() - setOfNotNull(entry?.id)
        // An example: when editing "notes" while "a" and "b" also exist, taken is {a, b}. A
        // document whose id becomes "a" then gets "id already used: a; choose another id" on top
        // of custom.check's own problems.
        val check: (String) -> List<String> = { text ->
            custom.check(kind, entry?.id, text) +
                listOfNotNull(custom.idOf(kind, text)?.takeIf { it in taken }?.let(::idTaken))
        }

        return then(ask(target, doc, title, draft, change, CUSTOM_LIMIT, skills, check), { _, text ->
            val problems = custom.save(kind, entry?.id, text)
            // A failed save returns the problems without an undo, since nothing was stored.
            if (problems.isNotEmpty()) {
                return@then AppCommandResult.Failed(ChatEditStrings.invalid(what(title), problems))
            }
            // Without an id there is nothing to undo.
            val id = custom.idOf(kind, text)
                ?: return@then AppCommandResult.Done(ChatEditStrings.updated(what(title)))
            // The name is read back after saving because the document may have renamed the entry.
            // It falls back to title when no entry has that id.
            val saved = custom.entries(kind)
                .firstOrNull { it.id == id }
                ?.name
                ?: title
            val undo: suspend () -> Unit = when {
                // A new or unedited entry is restored; an edited one gets its previous text back.
                entry == null || !entry.edited -> ({ custom.restore(kind, id) })
                else -> ({ custom.save(kind, id, draft) })
            }
            AppCommandResult.Done(
                label = if (entry == null) ChatEditStrings.created(what(saved)) else ChatEditStrings.updated(what(saved)),
                undo = undo,
            )
        })
    }

    // --- Assistants ---

    private suspend fun agent(
        target: ModelTarget,
        query: String?,
        change: String,
    ): AppCommandResult {
        val all = agents.agents()
        val current = query?.let { name ->
            when (val found = AppCommandMatch.pick(name, all) { it.name }) {
                is Matched.One -> found.item
                is Matched.Many ->
                    return AppCommandResult.Failed(which(found.items.map { it.name }))
                Matched.None ->
                    return AppCommandResult.Failed(ChatEditStrings.notFound(ChatEditStrings.AGENT_KIND, name))
            }
        }
        // A new assistant starts from an all-empty draft, and the model writes every section.
        val baseline = current?.draft ?: AgentDraft("", "", "", null)
        // The assistant being edited is left out, so it is never compared with itself.
        val others = all.filter { current == null || it.id != current.id }
        // The whole assistant is checked on every turn, not only the section that moved.
        val check: (String) -> List<String> = { text -> problems(text, baseline, others) }

        return then(
            ask(target, DocKind.AGENT, current?.name.orEmpty(), AgentFile.write(baseline), change, 9_000, check = check),
            { _, text ->
                val draft = AgentSkills.clean((AgentFile.read(text, baseline) as AgentRead.Read).draft)
                // One timestamp serves the create or update. The undo reads the clock again when
                // it runs.
                val now = clock.epochMillis()
                // A new assistant is undone by deleting it, an edited one by putting its old draft back.
                if (current == null) {
                    val id = agents.create(draft, now)
                    AppCommandResult.Done(
                        label = ChatEditStrings.created(ChatEditStrings.agent(draft.name)),
                        undo = { agents.delete(id) },
                    )
                }
                else {
                    agents.update(current.id, draft, now)
                    AppCommandResult.Done(
                        label = ChatEditStrings.updated(ChatEditStrings.agent(draft.name)),
                        undo = { agents.update(current.id, current.draft, clock.epochMillis()) },
                    )
                }
            },
        )
    }

    // --- Note templates ---

    private suspend fun template(
        target: ModelTarget,
        query: String?,
        change: String,
    ): AppCommandResult {
        val all = templates.all()
        val current = query?.let { name ->
            when (val found = AppCommandMatch.pick(name, all) { it.name }) {
                is Matched.One -> found.item
                is Matched.Many ->
                    return AppCommandResult.Failed(which(found.items.map { it.name }))
                Matched.None ->
                    return AppCommandResult.Failed(ChatEditStrings.notFound(ChatEditStrings.TEMPLATE_KIND, name))
            }
        }
        val draft = current?.text
            ?: "---\n${TemplateStrings.KEY}: \n---\n# ${'\n'}"
        val title = current?.name.orEmpty()

        return then(
            ask(
                target, DocKind.TEMPLATE, title, draft, change, 12_000,
                check = { templates.check(it) },
            ),
            { _, text ->
                // The name for the card comes from the text, so it is there even when the save failed.
                val problems = templates.save(current?.id, text)
                val name = TemplateLibrary.name(text).orEmpty()
                if (problems.isNotEmpty()) {
                    return@then AppCommandResult.Failed(ChatEditStrings.invalid(ChatEditStrings.template(name), problems))
                }
                // save returns only problems, so the id is found again by the name in the text. If
                // that lookup finds nothing, undoing a new template does nothing.
                val id = templates.named(name)?.id
                val undo: suspend () -> Unit = when (current) {
                    null -> ({ undoTemplate(id) })
                    // An edit is undone by saving the old text under the same id.
                    else -> ({ templates.save(id, current.text) })
                }
                AppCommandResult.Done(
                    label = if (current == null) ChatEditStrings.created(ChatEditStrings.template(name))
                    else ChatEditStrings.updated(ChatEditStrings.template(name)),
                    undo = undo,
                )
            },
        )
    }

    /**
     * Desfaz a criação de um modelo de nota: apaga-o, se houver id.
     */
    private fun undoTemplate(id: String?) {
        // A null id is a no-op, and no template is deleted.
        if (id != null) templates.delete(id)
    }

    /**
     * Everything [agent] refuses, found on the document the model produced, as text that can go
     * back into the conversation.
     */
    private fun problems(text: String, base: AgentDraft, others: List<StoredAgent>): List<String> =
        when (val read = AgentFile.read(text, base)) {
            is AgentRead.Bad -> read.problems
            is AgentRead.Read -> AgentSkills
                .problems(read.draft, others, custom.skills)
                .map(AgentFile::problem)
        }

    /** Asks the model for a revised document, validated by [check]. */
    private suspend fun ask(
        target: ModelTarget,
        kind: DocKind,
        title: String,
        draft: String,
        change: String,
        limit: Int,
        skills: List<String> = emptyList(),
        check: (String) -> List<String>,
    ): DocAnswer = assist.ask(
        target,
        DocRequest(kind, title, draft, change, limit, skills = skills),
        check = check,
    )

    /**
     * Hands a changed document to [save]; any other answer becomes what reaches the user: prose,
     * the refusal explaining itself, or the failure.
     */
    private inline fun then(
        answer: DocAnswer,
        save: (reply: String, text: String) -> AppCommandResult,
    ): AppCommandResult = when (answer) {
        is DocAnswer.Changed -> save(answer.reply, answer.document)
        is DocAnswer.Reply ->
            if (answer.reply.isBlank()) AppCommandResult.Failed(DocStrings.EMPTY)
            else {
                // Prose without a changed document reaches the user as done, but with no undo.
                AppCommandResult.Done(answer.reply)
            }
        is DocAnswer.Invalid ->
            AppCommandResult.Failed(
                listOf(answer.reply, answer.problems.joinToString("; "))
                    .filter { it.isNotBlank() }
                    .joinToString(" "),
            )
        is DocAnswer.Failed -> AppCommandResult.Failed(answer.error)
    }

    private fun idTaken(id: String): String =
        "id already used: $id; choose another id"

    private fun pick(query: String, entries: List<CustomEntry>): Matched<CustomEntry> {
        // The catalog lists ids next to names, so the model may answer with an id: that is the
        // exact entry and needs no matching by name.
        entries.firstOrNull { it.id.equals(query.trim(), ignoreCase = true) }
            ?.let { return Matched.One(it) }
        // Otherwise the name matching may return one, several or no entries.
        return AppCommandMatch.pick(query, entries) { it.name }
    }

    /** Asks which of several matches was meant. */
    private fun which(names: List<String>): String {
        // This names at most five, so with seven matches only the first five are offered,
        // separated by commas.
        val offered = names.take(MAX_OPTIONS).joinToString { "“$it”" }
        return localized(
            "Encontrei mais de um: $offered. Qual deles?",
            "I found more than one: $offered. Which one?",
        )
    }

    private companion object {
        // How many matches a "which one" answer names.
        const val MAX_OPTIONS = 5

        // How much of a skill or type a call can carry.
        const val CUSTOM_LIMIT = 20_000

        /**
         * This must list exactly the commands that run's when branches handle. Anything else falls
         * to the NO_CHANGE failure.
         */
        val COMMANDS = setOf(
            AppCommand.EDIT_MEMORY,
            AppCommand.EDIT_SKILL,
            AppCommand.EDIT_TYPE,
            AppCommand.EDIT_AGENT,
            AppCommand.EDIT_TEMPLATE,
        )
    }
}
