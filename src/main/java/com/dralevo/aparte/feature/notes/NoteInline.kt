package com.dralevo.aparte.feature.notes

/**
 * The arguments forwarded to the input row, held together: an inline thread's send callback and
 * the run it writes to.
 */
class NoteInline(
    val onPrompt: ((String, InlineAt) -> Unit)?,
    val running: InlineRun?,
)
