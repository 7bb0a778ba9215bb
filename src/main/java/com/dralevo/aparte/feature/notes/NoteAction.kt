package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.AppChoice

/**
 * One action the Assistant took on a note, shown inside its reply.
 */
data class NoteAction(
    val label: String,
    val failed: Boolean = false,     // the action couldn't be applied
    val undoable: Boolean = false,   // the action can be reversed
    val undone: Boolean = false,     // the action has been reversed
    val choices: List<AppChoice> = emptyList(),  // ambiguity: candidate apps to pick from
    val picked: Int? = null,                     // which choice was picked (null = unresolved)
    val question: String? = null,                // ambiguity: question shown to the user
)
