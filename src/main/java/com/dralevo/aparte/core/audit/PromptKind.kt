package com.dralevo.aparte.core.audit

/** What a prompt is part of. */
enum class PromptKind {
    /**
     * Constant order sets ordinal and compareTo, so reordering changes both.
     */
    APP,
    SKILL,
    TYPE,
    WARNING,
    USER,
}
