package com.dralevo.aparte.core.analytics

/** What ran a skill. */
enum class SkillTrigger : AnalyticsId { MANUAL, AUTOMATIC, WRAP_UP, REGENERATE }
