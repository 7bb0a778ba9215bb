package com.dralevo.aparte.core.audit

/** One part of an AI request, with its role, kind, label and optional text. */
data class AiPart(
    val role: PartRole,
    val kind: PartKind,
    val label: String,
    val text: String?,
    /** Character count; defaults to the length of [text], or 0 when it is null. */
    val chars: Int = text?.length ?: 0,
    val origin: String? = null,
)
