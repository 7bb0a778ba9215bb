package com.dralevo.aparte.core.analytics

/** What changed about a voice profile. */
enum class VoiceChange : AnalyticsId { CREATED, MERGED, REFINED }
