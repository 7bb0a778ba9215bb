package com.dralevo.aparte.core.analytics

/**
 * The AI provider chosen in settings.
 */
enum class AiProvider : AnalyticsId {
    ANTHROPIC,
    OPENAI,
    /**
     * Reported as "openai_compatible", keeping the underscore from the entry name.
     */
    OPENAI_COMPATIBLE,
    APPLE_INTELLIGENCE,
}
