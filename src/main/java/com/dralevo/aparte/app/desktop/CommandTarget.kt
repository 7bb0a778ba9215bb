package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandResult

/** Executes a command call on behalf of [ChatCommands]. */
fun interface CommandTarget {
    /**
     * ChatCommands calls this on its UI dispatcher, and it cannot suspend.
     */
    fun run(call: AppCommandCall): AppCommandResult
}
