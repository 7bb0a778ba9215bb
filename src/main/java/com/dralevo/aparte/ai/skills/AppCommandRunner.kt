package com.dralevo.aparte.ai.skills

interface AppCommandRunner {
    /**
     * Turns one parsed call into a result.
     */
    suspend fun run(call: AppCommandCall): AppCommandResult

    /** The commands and how they are named. */
    val guide: String
}
