package com.dralevo.aparte.core.audit

/** One audit entry: a prompt the app uses, its disclosure text, and a short
 *  version string derived from that text. */
data class PromptInfo(
    val id: String,
    val name: String,
    val kind: PromptKind,
    val whenUsed: String,
    val data: String,
    val setting: String?,
    val text: String,
    /** Short version string, see [PromptSource.Companion.version]. */
    val version: String,
)
