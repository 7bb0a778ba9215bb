package com.dralevo.aparte.ai.skills

/**
 * Every command run ends in one of three outcomes: applied, refused with a reason, or waiting on a
 * user choice.
 */
sealed interface AppCommandResult {
    /** The change went through. [undo], when present, reverses it. */
    data class Done(val label: String, val undo: (suspend () -> Unit)? = null) : AppCommandResult

    /** The command could not be carried out; [message] says why. */
    data class Failed(val message: String) : AppCommandResult

    /** The user picks one of [options] in answer to [question]. */
    data class Choose(val question: String, val options: List<AppChoice>) : AppCommandResult
}
