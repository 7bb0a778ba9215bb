/*
 * Buckets which AI feature was used, reported as its lowercase name.
 */
package com.dralevo.aparte.core.analytics

enum class AiFeature : AnalyticsId {
    SKILL,
    MEETING_CHAT,
    NOTE_CHAT,
    GENERAL_CHAT,
}
