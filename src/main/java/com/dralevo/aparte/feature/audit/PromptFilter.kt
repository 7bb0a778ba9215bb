package com.dralevo.aparte.feature.audit

/** Source filter for prompts. */
enum class PromptFilter { ALL, APP, USER }
