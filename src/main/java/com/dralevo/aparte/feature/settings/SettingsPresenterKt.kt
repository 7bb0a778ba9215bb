package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.core.storage.SpeechRate

private const val HOUR_MS = 3_600_000L
private const val MIN_SAMPLE_MS = 300_000L
private const val LABEL_CHARS = 8 // Characters counted per segment for its label.
private const val PROMPT_CHARS = 2000 // Characters counted once for the prompt.

// Estimated tokens for an hour of speech at this rate; null while the sample is shorter than MIN_SAMPLE_MS.
internal fun hourTokens(rate: SpeechRate): Int? = if (rate.durationMs < MIN_SAMPLE_MS) {
    null
} else {
    // For example, 6000 chars and 50 segments over 600000 ms give (6000 + 400) * 6 = 38400, plus
    // 2000 makes 40400.
    TokenEstimate.tokens(
        ((rate.chars + rate.segments * LABEL_CHARS) * HOUR_MS / rate.durationMs + PROMPT_CHARS).toInt(),
    )
}
