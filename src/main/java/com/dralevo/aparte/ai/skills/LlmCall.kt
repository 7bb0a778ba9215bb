package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.AttachmentKind
import com.dralevo.aparte.ai.llm.LlmError
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmException
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelPrices
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.OutputSpec
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.ai.llm.Usage
import com.dralevo.aparte.ai.privacy.EgressGuard
import com.dralevo.aparte.ai.privacy.Guarded
import com.dralevo.aparte.ai.privacy.InjectionRules
import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.privacy.RestoreMode
import com.dralevo.aparte.core.analytics.AiError
import com.dralevo.aparte.core.analytics.AiFeature
import com.dralevo.aparte.core.analytics.AiProvider
import com.dralevo.aparte.core.analytics.AiResult
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.audit.AiPart
import com.dralevo.aparte.core.audit.AiRecord
import com.dralevo.aparte.core.audit.AiStatus
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditTrace
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PartRole
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.NewEgress

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * One call from a feature to a model.
 *
 * A call runs the [EgressGuard] over the outgoing request, restores the
 * redacted text in the answer on the way back, meters the egress, reports to
 * analytics and writes to the audit log.
 */
class LlmCall(
    private val egress: EgressLog,
    private val clock: WallClock,
    private val guard: EgressGuard = EgressGuard(),
    private val audit: AuditLog = AuditLog.Off,
    private val analytics: Analytics = NoOpAnalytics,
    /**
     * The feature reported to analytics when the call finishes, or null to
     * report nothing.
     */
    private val feature: AiFeature? = null,
) {
    /**
     * Stream one answer.
     *
     * Takes [onEvent] so answer views can drive their own timelines. A
     * cancelled call is still metered, and so is a failed one.
     */
    @Suppress("LongParameterList")
    suspend fun stream(
        provider: LlmProvider,
        target: ModelTarget,
        request: LlmRequest,
        tag: EgressTag,
        keepTruncated: Boolean = false,
        restore: RestoreMode = RestoreMode.ALL,
        onEvent: suspend (LlmEvent) -> Unit,
    ) {
        // Everything after this point works on the guarded request, including what is sent,
        // metered and audited.
        val guarded = guard.guard(request)
        val sent = guarded.request
        val redaction = guarded.redaction
        // One instance per turn restores the whole stream: aliases arrive
        // split across chunks, so a per-chunk restore would leak the halves.
        val rehydrator = redaction.stream(restore, guarded.json)

        // The raw response, before any restore: what crossed the wire.
        var usage: Usage? = null
        var failed: Throwable? = null
        var finished: LlmEvent? = null
        // The audit response keeps the aliases as sent and received; only the events passed to
        // onEvent are restored.
        val responseParts = StringBuilder()
        // Taken before the stream starts. It stamps both audit events and is the base for the
        // recorded duration.
        val started = clock.epochMillis()

        // The flow is collected inside one audit trace, so every record this
        // turn emits shares the id.
        val trace = currentCoroutineContext()[AuditTrace.Key] ?: AuditTrace.Key.create()

        try {
            withContext(trace) {
                // The provider only ever receives the guarded request.
                provider.stream(target.connection, sent).collect { event ->
                    if (event is LlmEvent.TextDelta) responseParts.append(event.text)
                    // Completed carries the whole answer, so the raw text
                    // becomes exactly that.
                    if (event is LlmEvent.Completed) {
                        responseParts.setLength(0)
                        responseParts.append(event.content)
                    }
                    val crossed = when (event) {
                        is LlmEvent.TextDelta -> {
                            val visible = rehydrator.push(event.text)
                            // The restorer is holding this text back as a possible alias prefix.
                            // Nothing is emitted, and usage and finished are left unchanged.
                            if (visible.isEmpty()) return@collect
                            LlmEvent.TextDelta(visible)
                        }
                        else -> {
                            // Anything terminal flushes what the live restorer
                            // held, so a half-matched alias cannot vanish under
                            // a terminal event.
                            val flushed = rehydrator.finish()
                            // The flushed tail goes out as a delta before the terminal event, so
                            // listeners still see every piece of text ahead of the end.
                            if (flushed.isNotEmpty()) onEvent(LlmEvent.TextDelta(flushed))
                            if (event is LlmEvent.Completed) {
                                // The final content is restored from the raw event in one pass,
                                // separately from the streamed deltas.
                                event.copy(
                                    content =
                                        redaction.restore(event.content, restore, guarded.json),
                                )
                            } else {
                                event
                            }
                        }
                    }
                    // A feature that doesn't keep a cut-off answer gets it as a
                    // failure. The usage is carried forward so the egress
                    // record still reflects what was spent.
                    val delivered =
                        if (!keepTruncated && crossed is LlmEvent.Completed && crossed.truncated) {
                            // status() maps a Failed with LlmError.Truncated back to TRUNCATED, so
                            // the audit record and analytics still report TRUNCATED, and error()
                            // gives null for it.
                            LlmEvent.Failed(
                                error = LlmError.Truncated(TRUNCATED),
                                usage = crossed.usage,
                            )
                        } else {
                            crossed
                        }
                    // Keep the last usage any terminal event carried.
                    usage =
                        when (delivered) {
                            is LlmEvent.Completed -> delivered.usage
                            is LlmEvent.Refused -> delivered.usage
                            is LlmEvent.Failed -> delivered.usage ?: usage
                            is LlmEvent.TextDelta -> usage
                        }
                    // Only the last non-delta event is kept. A stream that ends without one is
                    // reported as CANCELLED by status().
                    if (delivered !is LlmEvent.TextDelta) finished = delivered
                    onEvent(delivered)
                }
            }
        } catch (error: Throwable) {
            failed = error
            // Rethrown unchanged, so cancellation keeps propagating after the finally block runs.
            throw error
        } finally {
            // Captured before the NonCancellable block, so every step below sees the call's own
            // failure, or null when the stream ended normally.
            val primary = failed
            // Metering and audit run even when the call was cancelled.
            withContext(NonCancellable) {
                try {
                    // On-device calls send nothing off the device and get no egress record.
                    // Analytics and audit below still run for them.
                    if (!target.connection.kind.onDevice) {
                        // An explicit file count in the tag wins over the attachment count, and
                        // zero is stored as null by the takeIf below.
                        val files = (tag.files ?: sent.attachments.size).toLong()
                        egress.record(
                            NewEgress(
                                target.connection.displayName,
                                tag.meetingId,
                                tag.title,
                                tag.skillId,
                                target.model,
                                sent.charsSent.toLong(),
                                usage?.totalInputTokens,
                                usage?.outputTokens,
                                clock.epochMillis(),
                                tag.contextChars,
                                tag.memoryChars,
                                files.takeIf { it > 0 },
                                // Only the aggregate counts per kind.
                                PrivateData.encode(redaction.counts),
                                InjectionRules.encode(guarded.injections),
                            ),
                        )
                    }
                } catch (error: Exception) {
                    // A metering failure is attached to the call's own
                    // failure, if there is one.
                    if (primary == null) {
                        // When the call itself succeeded, a metering failure is thrown from here
                        // instead, and the analytics and audit steps below do not run.
                        throw error
                    }
                    // The call's exception stays the one being rethrown; the metering error only
                    // rides along as suppressed.
                    primary.addSuppressed(error)
                }

                // Analytics are sent only when a feature was given.
                feature?.let { product ->
                    analytics.track(
                        AnalyticsEvent.AiRequestFinished(
                            feature = product,
                            provider = LlmCall.provider(target),
                            model = model(target),
                            result = result(finished, primary),
                            error = error(finished, primary),
                        ),
                    )
                }

                // Written only when the guard neutralized something and the category is recorded,
                // independently of the AI record below.
                if (guarded.injections.isNotEmpty() && audit.records(AuditCategory.SUSPICIOUS)) {
                    runCatching {
                        audit.record(
                            AuditEvent(
                                category = AuditCategory.SUSPICIOUS,
                                action = "injection_neutralized",
                                summary = tag.skillId,
                                detail = guarded.injections.entries.associate { it.key.name to it.value.toString() },
                                trace = trace.id,
                                source = tag.source,
                                at = started,
                            ),
                        )
                    }
                }

                if (audit.records(AuditCategory.AI)) {
                    // A failing audit write is swallowed, so it never replaces the call's outcome
                    // or its metering.
                    runCatching {
                        audit.record(
                            AuditEvent(
                                category = AuditCategory.AI,
                                action = ACTION_SEND,
                                summary = tag.skillId,
                                trace = trace.id,
                                source = tag.source,
                                at = started,
                                ai =
                                    record(
                                        target = target,
                                        sent = sent,
                                        tag = tag,
                                        usage = usage,
                                        outcome = finished,
                                        failure = primary,
                                        response = responseParts.toString(),
                                        started = started,
                                        guarded = guarded,
                                    ),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the AI audit entry from the guarded request, the raw response and the outcome.
     * Duration is measured from started to the moment this runs.
     */
    private fun record(
        target: ModelTarget,
        sent: LlmRequest,
        tag: EgressTag,
        usage: Usage?,
        outcome: LlmEvent?,
        failure: Throwable?,
        response: String,
        started: Long,
        guarded: Guarded,
    ): AiRecord {
        val status = status(outcome, failure)
        val error =
            if (failure != null) {
                // A failure without a message is recorded by its class name.
                failure.message ?: failure::class.simpleName
            } else {
                when (outcome) {
                    is LlmEvent.Failed -> outcome.error.message
                    is LlmEvent.Refused -> outcome.reason
                    else -> null
                }
            }
        // Built from the guarded request, so the audit holds the redacted text, not the caller's
        // original.
        val parts: List<AiPart> =
            buildList {
                // The system prompt is split into its pieces for display.
                addAll(SystemPieces.split(sent.system, tag.skillId, PromptCatalog.appText(tag.skillId)))
                for (message in sent.messages) {
                    val role =
                        if (message.role == Role.ASSISTANT) {
                            // Every role other than ASSISTANT is filed as USER.
                            PartRole.ASSISTANT
                        } else {
                            PartRole.USER
                        }
                    for (part in message.parts) {
                        val attachment = part.attachment
                        if (attachment != null) {
                            add(
                                AiPart(
                                    role = role,
                                    kind =
                                        if (attachment.kind == AttachmentKind.IMAGE) {
                                            PartKind.IMAGE
                                        } else {
                                            PartKind.FILE
                                        },
                                    label = attachment.name,
                                    text = null,
                                    // Decoded size estimated from the base64 length.
                                    chars = attachment.base64.length * 3 / 4,
                                    // The part's own origin, else the tag's source.
                                    origin = part.origin ?: tag.source,
                                ),
                            )
                        } else {
                            // An explicit part kind wins. Otherwise an assistant part is an ANSWER
                            // and any other part is a MESSAGE.
                            val kind = part.kind?.let { PartKind.of(it) } ?: if (role == PartRole.ASSISTANT) PartKind.ANSWER else PartKind.MESSAGE
                            add(
                                AiPart(
                                    role = role,
                                    kind = kind,
                                    label = kind.key,
                                    text = part.text,
                                    origin = part.origin ?: tag.source,
                                ),
                            )
                        }
                    }
                }
            }
        // An explicit trigger in the tag wins over the one derived from the skill.
        val trigger = tag.trigger ?: AiTriggers.of(tag.skillId)
        return AiRecord(
            tag.skillId,
            tag.title,
            trigger,
            // A default setting is only named for calls that ran on their own.
            tag.setting ?: AiTriggers.setting(tag.skillId).takeIf { trigger == AiTrigger.AUTOMATIC },
            target.connection.kind.company,
            target.connection.displayName,
            target.model,
            sent.effort?.name?.lowercase(Locale.ROOT),
            when (val output = sent.output) {
                OutputSpec.Markdown -> "markdown"
                is OutputSpec.Json -> "json:" + output.name
            },
            status,
            error,
            clock.epochMillis() - started,
            usage?.inputTokens,
            usage?.outputTokens,
            usage?.cacheReadTokens,
            usage?.cacheWriteTokens,
            usage?.let { cost(target.model, it) },
            tag.skillId,
            PromptCatalog.version(tag.skillId),
            tag.meetingId?.value,
            guarded.redaction.counts.mapKeys { it.key.name },
            guarded.injections.mapKeys { it.key.name },
            sent.charsSent.toLong(),
            parts,
            response.ifEmpty { null },
        )
    }

    companion object {
        const val ACTION_SEND = "send"

        /** The longest model id reported to analytics. */
        private const val MODEL_CHARS = 60

        /** Cache writes are priced at 1.25× the input price. */
        private const val CACHE_WRITE = 1.25

        /** Cache reads are priced at 0.1× the input price. */
        private const val CACHE_READ = 0.1

        /** What a cut-off answer becomes when a feature discards it. */
        const val TRUNCATED =
            "The answer was cut off at the model's length limit"

        /**
         * How a call ended — one rule shared by the stored record and the
         * analytics event.
         */
        fun status(
            outcome: LlmEvent?,
            failure: Throwable?,
        ): AiStatus =
            when {
                // The cancellation check must come before the generic failure check, since a
                // CancellationException is also non-null.
                failure is CancellationException -> AiStatus.CANCELLED
                failure != null -> AiStatus.FAILED
                outcome is LlmEvent.Completed ->
                    if (outcome.truncated) AiStatus.TRUNCATED else AiStatus.COMPLETED
                outcome is LlmEvent.Refused -> AiStatus.REFUSED
                // A feature that did not keep a cut-off answer receives it as this Failed, and it
                // still counts as TRUNCATED.
                outcome is LlmEvent.Failed ->
                    if (outcome.error is LlmError.Truncated) AiStatus.TRUNCATED else AiStatus.FAILED
                else -> AiStatus.CANCELLED
            }

        fun result(
            outcome: LlmEvent?,
            failure: Throwable?,
        ): AiResult =
            when (status(outcome, failure)) {
                AiStatus.COMPLETED -> AiResult.COMPLETED
                AiStatus.TRUNCATED -> AiResult.TRUNCATED
                AiStatus.REFUSED -> AiResult.REFUSED
                AiStatus.FAILED -> AiResult.FAILED
                AiStatus.CANCELLED -> AiResult.CANCELLED
            }

        /** Maps a failed call to a closed set of error kinds. */
        fun error(
            outcome: LlmEvent?,
            failure: Throwable?,
        ): AiError? {
            // Only FAILED has an error kind. Truncated, refused, cancelled and completed calls
            // give null.
            if (result(outcome, failure) != AiResult.FAILED) {
                return null
            }
            // A thrown failure takes precedence. The outcome's error is read only when nothing was
            // thrown, and a non-LlmException failure ends up as UNEXPECTED.
            val error =
                (failure as? LlmException)?.error
                    ?: if (failure == null) (outcome as? LlmEvent.Failed)?.error else null
            return when (error) {
                is LlmError.InvalidKey -> AiError.INVALID_KEY
                is LlmError.RateLimited -> AiError.RATE_LIMITED
                is LlmError.Temporary -> AiError.SERVER
                is LlmError.Rejected -> AiError.REJECTED
                is LlmError.Network -> AiError.NETWORK
                // This is an exhaustive when the compiler checks: adding an
                // LlmError must be a decision here.
                is LlmError.Truncated,
                null,
                -> AiError.UNEXPECTED
            }
        }

        fun provider(target: ModelTarget): AiProvider =
            when (target.connection.kind) {
                ProviderKind.ANTHROPIC -> AiProvider.ANTHROPIC
                ProviderKind.OPENAI_COMPATIBLE ->
                    if (target.connection.kind.official(target.connection.baseUrl)) {
                        AiProvider.OPENAI
                    } else {
                        AiProvider.OPENAI_COMPATIBLE
                    }
                ProviderKind.APPLE_INTELLIGENCE -> AiProvider.APPLE_INTELLIGENCE
            }

        /**
         * The model id as reported to analytics. An id the bundled price table
         * doesn't know is reported as "custom" instead of raw; on-device
         * models are kept as they are.
         */
        fun model(target: ModelTarget): String {
            // Trimmed and lowercased before the price lookup, so differing case or whitespace
            // still matches.
            val model = target.model.trim().lowercase(Locale.ROOT)
            // && binds tighter than ||: on-device ids are always kept, and otherwise the id must
            // come from a provider other than OPENAI_COMPATIBLE and be in the price table.
            val reportable =
                target.connection.kind.onDevice ||
                    provider(target) != AiProvider.OPENAI_COMPATIBLE &&
                    ModelPrices.of(model) != null
            // Capped at MODEL_CHARS, so a 70-character id is reported as its first 60.
            return if (reportable) model.take(MODEL_CHARS) else "custom"
        }

        /**
         * The cost from the bundled price table, or null for a model that
         * isn't in it.
         */
        fun cost(
            model: String,
            usage: Usage,
        ): Long? {
            // Prices are per million tokens but nothing here divides by a million, so the result
            // is in millionths of the price unit. For example, 1000 input, 200 cache-write, 1000
            // cache-read and 500 output tokens at input 3 and output 15 give (1000 + 250 + 100) ×
            // 3 + 500 × 15 = 11550.
            val price = ModelPrices.of(model) ?: return null
            val input =
                (
                    usage.inputTokens + usage.cacheWriteTokens * CACHE_WRITE +
                        usage.cacheReadTokens * CACHE_READ
                ) * price.inputPerMillion
            val output = usage.outputTokens * price.outputPerMillion
            // rint rounds a half to the even neighbour, so 2.5 becomes 2 and 3.5 becomes 4.
            return Math.rint(input + output).toLong()
        }
    }
}
