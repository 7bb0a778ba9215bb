/*
 * Edits a whole document with one LLM call and checks the result. `ask` builds the prompt, adding
 * user and folder memory and attached files where allowed, and refuses a request that would not
 * fit the context. `answer` sends it, parses the reply, the document, notes and templates, and
 * validates the document. If the document is invalid, it sends one repair prompt that lists the
 * problems. `pickTemplate` and `templateDemo` take the shorter `quick` path, which does no
 * validation. Every call goes through the shared `calls` wrapper, and accepted edits are written
 * to the audit log by `changed`.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.privacy.PrivateNumbers
import com.dralevo.aparte.ai.privacy.RestoreMode
import com.dralevo.aparte.core.analytics.AiFeature
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.FormulaOutcome
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EgressLog
import java.util.concurrent.CancellationException

/**
 * Le skill **« Modifier un document »** : un appel LLM, on décrit le changement, la réponse est un
 * document complet validé (taille, formules), relancé une fois s'il est invalide. La requête doit
 * tenir dans 80 % du contexte.
 */
class DocAssist(
    private val egress: EgressLog,
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val memory: () -> String? = { null },
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
    private val folderMemory: suspend (String) -> String? = { null },
    private val analytics: Analytics = NoOpAnalytics,
) {

    /** L'enveloppe d'appel, tracée comme un chat de note. */
    private val calls = LlmCall(egress, clock, guard, audit, analytics, AiFeature.NOTE_CHAT)

    /** Choisit un modèle de document : d'abord localement, sinon par un appel court. */
    suspend fun pickTemplate(
        target: ModelTarget,
        title: String,
        message: String,
        entries: List<TemplateEntry>,
    ): TemplateEntry? {
        // No call is made for an empty list or a blank message.
        if (entries.isEmpty() || message.isBlank()) return null
        // A local match skips the network call entirely.
        TemplatePickPrompt.local(message, entries)?.let { return it }
        val request = TemplatePickPrompt.request(target.model, message)
        // A null from `quick` (refused connection, no provider or failed call) makes the result
        // null without parsing.
        return quick(target, title, "pick-template", request)?.let { TemplatePickPrompt.parse(it, entries) }
    }

    // Produces a demo text for a template through `quick`, so any failure yields null rather than
    // an error.
    suspend fun templateDemo(target: ModelTarget, name: String, template: String): String? {
        val request = TemplateDemoPrompt.request(target.model, template)
        return quick(target, name, "template-demo", request)?.let(TemplateDemoPrompt::parse)
    }

    /**
     * Un appel court, sans validation : tout échec (hors annulation) rend `null`.
     */
    private suspend fun quick(
        target: ModelTarget,
        title: String,
        skillId: String,
        request: LlmRequest,
    ): String? {
        // An unaccepted connection is a silent null here, unlike `ask`, which reports it.
        if (!target.connection.accepted) return null
        val provider = providers[target.connection.kind] ?: return null
        // Only a `Completed` event sets the content, so a stream that ends without one returns
        // null.
        var content: String? = null
        try {
            calls.stream(
                provider,
                target,
                request,
                EgressTag(null, title, skillId),
            ) { event -> if (event is LlmEvent.Completed) content = event.content }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still stops
            // instead of reading as a plain failure.
            throw cancelled
        } catch (_: Exception) {
            return null
        }
        return content
    }

    /** Applique une demande à un document complet. */
    suspend fun ask(
        target: ModelTarget,
        doc: DocRequest,
        check: (String) -> List<String>,
    ): DocAnswer {
        // Setup problems come back as `Failed` answers carrying a message to show, never as
        // exceptions.
        if (!target.connection.accepted) return DocAnswer.Failed(DocStrings.NOT_ACCEPTED)
        val provider =
            providers[target.connection.kind] ?: return DocAnswer.Failed(EngineStrings.NO_PROVIDER)
        // Memory is left out for memory documents themselves and for compact requests.
        val memoryBlock =
            if (doc.kind == DocKind.MEMORY || doc.compact) {
                null
            } else {
                FolderMemoryContext.join(
                    UserMemory.block(memory()),
                    doc.source?.let { folderMemory(it) },
                )
            }
        // This output budget is passed to the prompt, to the file room computation and, through
        // the request, to `fits`.
        val output = SmallModel.output(8_000, target)
        val prompt = DocPrompt.request(target.model, doc, memoryBlock, maxOutputTokens = output)
        // The room for attachments is computed from the prompt's character count plus the note
        // files' token estimate multiplied by two.
        val files =
            ChatFiles.parts(
                doc.attached,
                ChatFiles.room(
                    target,
                    prompt.charsSent + doc.files.sumOf { NoteFiles.tokens(it) } * 2,
                    output,
                ),
                NoteFiles.reads(target.connection),
            )
        // The prompt is rebuilt only when some files were kept; otherwise the first build is sent
        // as is.
        val request =
            if (files.empty) {
                prompt
            } else {
                DocPrompt.request(target.model, doc, memoryBlock, files, output)
            }
        // The final request, with its attachments, is checked here rather than the bare prompt.
        if (!fits(request, target))
            return DocAnswer.Failed(SmallModel.tooLong(target, DocStrings.TOO_LONG))
        // For example, no kept parts and three note files gives 3, and zero of both gives null.
        val fileCount = files.count.takeIf { it > 0 } ?: doc.files.size.takeIf { it > 0 }
        return answer(provider, target, doc, request, memoryBlock, fileCount, check)
            .noticed(files.notice)
    }

    /** Place la remarque sur les fichiers devant la réponse. */
    private fun DocAnswer.noticed(notice: String?): DocAnswer {
        // Trimming keeps an empty reply from leaving a trailing space, so notice "N" and reply ""
        // give "N"; other answer kinds are returned untouched.
        if (notice == null) return this
        return when (this) {
            is DocAnswer.Changed -> copy(reply = "$notice $reply".trim())
            is DocAnswer.Reply -> copy(reply = "$notice $reply".trim())
            is DocAnswer.Invalid -> copy(reply = "$notice $reply".trim())
            else -> this
        }
    }

    // Sends the request, validates the returned document, and tries one repair round before giving
    // up with `Invalid`.
    private suspend fun answer(
        provider: LlmProvider,
        target: ModelTarget,
        doc: DocRequest,
        request: LlmRequest,
        memory: String?,
        files: Int?,
        check: (String) -> List<String>,
    ): DocAnswer {
        // Reused kinds get their document masked, the injection check, and term restoration
        // limited to the user's own terms.
        val reused = doc.kind in DocPrompt.REUSED
        // Known formulas come from the draft, the request and past requests, and are collected
        // only when private numbers are active.
        val privateNumbers = PrivateNumbers.Key.active()
        val known =
            if (privateNumbers) {
                FormulaPrompt.known(listOf(doc.draft, doc.request) + doc.history.map { it.request })
            } else {
                emptySet()
            }
        // Seules les notes sont contrôlées sur leurs formules.
        val formulas = { text: String ->
            if (doc.kind == DocKind.NOTE) {
                FormulaPrompt.problems(text, doc.draft, privateNumbers, known)
            } else {
                emptyList()
            }
        }
        // The problem list joins length, injection (for reused kinds only), the caller's `check`
        // and formula issues; an empty list means the document is accepted.
        val valid = { text: String ->
            listOfNotNull(
                DocPrompt.tooLong(text, doc.limit),
                DocPrompt.injected(text, doc.draft).takeIf { reused },
            ) +
                check(text) +
                formulas(text)
        }
        val restore = if (reused) RestoreMode.USER_TERMS else RestoreMode.ALL

        // A failure on the first call ends here with the carried message, without any retry.
        val first = send(provider, target, doc, request, memory, restore, files)
        first.exceptionOrNull()?.let {
            return DocAnswer.Failed(it.message ?: EngineStrings.NETWORK)
        }
        val text = first.getOrThrow()
        val (reply, written) = if (doc.compact) SmallNote.parse(text) else DocPrompt.parse(text)
        val document =
            written
                ?.let { if (reused) PrivateData.mask(it) else it }
                ?.let { if (doc.compact && doc.kind == DocKind.NOTE) SmallNote.shape(it, doc.draft) else it }
        val notes = DocPrompt.notes(text).filter { DocPrompt.tooLong(it.text, doc.limit) == null }
        val templates = DocPrompt.templates(text).filter { DocPrompt.tooLong(it.text, 12_000) == null }
        // Without a document, any reply, note or template still makes a `Reply`; only a fully
        // empty response is `EMPTY`.
        if (document == null) {
            return when {
                reply.isEmpty() &&
                    notes.isEmpty() &&
                    templates.isEmpty() -> DocAnswer.Failed(DocStrings.EMPTY)
                else -> DocAnswer.Reply(reply, notes, templates)
            }
        }
        val problems = valid(document)
        if (problems.isEmpty()) {
            // The `APPLIED` event is tracked only when a valid note edit created a formula.
            if (doc.kind == DocKind.NOTE && FormulaPrompt.created(document, doc.draft)) {
                analytics.track(AnalyticsEvent.FormulaChecked(FormulaOutcome.APPLIED))
            }
            return DocAnswer.Changed(reply, document, notes, templates).also { changed(doc, it) }
        }

        // This is computed on the first document so that the repair outcome is tracked only when
        // formulas caused the retry.
        val formulaFailed = formulas(document).isNotEmpty()
        val retry =
            send(
                provider,
                target,
                doc,
                DocPrompt.repair(request, text, problems),
                memory,
                restore,
                files,
            )
        // If the retry call fails, the first reply and its problems are returned.
        retry.exceptionOrNull()?.let { return DocAnswer.Invalid(reply, problems) }
        val fixed = retry.getOrThrow()
        val (repaired, rewritten) = if (doc.compact) SmallNote.parse(fixed) else DocPrompt.parse(fixed)
        // A repair response without a document also ends as `Invalid` with the first problems.
        val again =
            rewritten?.let { if (reused) PrivateData.mask(it) else it }
                ?.let { if (doc.compact && doc.kind == DocKind.NOTE) SmallNote.shape(it, doc.draft) else it }
                ?: return DocAnswer.Invalid(reply, problems)
        val left = valid(again)
        if (formulaFailed) {
            analytics.track(
                AnalyticsEvent.FormulaChecked(
                    if (left.isEmpty()) FormulaOutcome.FIXED else FormulaOutcome.REFUSED,
                ),
            )
        }
        // The repaired reply is used if it is non-empty, otherwise the first reply.
        if (left.isNotEmpty()) return DocAnswer.Invalid(repaired.ifEmpty { reply }, left)
        // Notes and templates from the first response win; the repair's are used only when the
        // first had none, with the same length filters.
        return DocAnswer.Changed(
            repaired.ifEmpty { reply },
            again,
            notes.ifEmpty { DocPrompt.notes(fixed).filter { DocPrompt.tooLong(it.text, doc.limit) == null } },
            templates.ifEmpty { DocPrompt.templates(fixed).filter { DocPrompt.tooLong(it.text, 12_000) == null } },
        ).also { changed(doc, it) }
    }

    /** Trace une modification acceptée dans le journal d'audit. */
    private fun changed(doc: DocRequest, answer: DocAnswer.Changed) {
        // The audit entry records the diff from the draft to the accepted document.
        AiActions.record(
            audit,
            "note_edited",
            doc.title,
            AiActions.diff(doc.draft, answer.document),
            doc.source,
        )
    }

    /** La requête, ses pièces jointes et la réponse doivent tenir dans [FIT] % du contexte. */
    private fun fits(request: LlmRequest, target: ModelTarget): Boolean {
        // For example, with 10,000 context tokens the limit is 8,000, so 5,000 request tokens plus
        // 3,000 output tokens pass and one more fails; the integer division rounds down.
        val tokens =
            TokenEstimate.tokens(request.charsSent) +
                request.attachments.sumOf(NoteFiles::tokens)
        return tokens + request.maxOutputTokens <= target.contextTokens * FIT / 100
    }

    /** Un appel en flux ; un échec porte le message à afficher. */
    private suspend fun send(
        provider: LlmProvider,
        target: ModelTarget,
        doc: DocRequest,
        request: LlmRequest,
        memory: String?,
        restore: RestoreMode = RestoreMode.ALL,
        files: Int? = null,
    ): Result<String> {
        // Both are filled from stream events; a thrown exception maps to the network message.
        var text: String? = null
        var problem: String? = null
        try {
            calls.stream(
                provider,
                target,
                request,
                EgressTag(
                    null,
                    doc.title,
                    if (doc.kind == DocKind.NOTE) "edit-note" else "edit-markdown",
                    memoryChars = memory?.length?.toLong(),
                    files = files,
                    source = doc.source,
                ),
                restore = restore,
            ) { event ->
                when (event) {
                    is LlmEvent.Completed -> text = event.content
                    is LlmEvent.Refused -> problem = EngineStrings.refused(event.reason)
                    is LlmEvent.Failed -> problem = EngineStrings.error(event.error)
                    else -> Unit
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            problem = EngineStrings.NETWORK
        }
        // A problem outranks text, so a `Completed` event followed by a failure or an exception
        // still fails.
        problem?.let { return Result.failure(IllegalStateException(it)) }
        val result = text
        // A stream with neither completed content nor a problem fails with the empty-answer
        // message.
        return if (result != null) Result.success(result)
        else Result.failure(IllegalStateException(DocStrings.EMPTY))
    }

    // Holds the context share used by `fits`.
    private companion object {
        /** Part du contexte, en pourcentage, que la requête et la réponse peuvent occuper. */
        const val FIT = 80
    }
}
