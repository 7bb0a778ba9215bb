package com.dralevo.aparte.ai.privacy

import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.OutputSpec

/**
 * A request after the privacy guards ran, with the [redaction] that was applied.
 */
class Guarded(
    /** The guarded request. */
    val request: LlmRequest,
    /** The redaction applied to the request. */
    val redaction: Redaction,
    /** Which guard layers fired. */
    val layers: Set<String>,
    /** Injected instructions neutralized on the way in, counted by kind. */
    val injections: Map<InjectionKind, Int> = emptyMap(),
) {
    /**
     * True only when the request's output spec is OutputSpec.Json; every other spec gives false.
     */
    val json: Boolean get() = request.output is OutputSpec.Json
}
