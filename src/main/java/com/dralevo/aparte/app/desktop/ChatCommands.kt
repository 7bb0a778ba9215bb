package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandResult
import com.dralevo.aparte.ai.skills.AppCommandRunner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop's [AppCommandRunner]: the model reads the guide below and may emit
 * a command; this runs it.
 *
 * This class owns the protocol (the command-guide resource, the UI-thread hop,
 * and the not-ready case) and delegates execution to the registered
 * [CommandTarget]. Every call runs on the UI dispatcher.
 */
class ChatCommands(
    override val guide: String = guideText(),
    private val ui: CoroutineDispatcher = Dispatchers.Main,
) : AppCommandRunner {

    /** Set once a target is available; null means "not ready" and every command
     *  answers that, rather than crashing. */
    @Volatile
    var target: CommandTarget? = null

    /**
     * The target is read inside the UI context, so a target set just before a call is seen. A null
     * target yields Failed(NOT_READY) rather than an exception.
     */
    override suspend fun run(call: AppCommandCall): AppCommandResult =
        withContext(ui) { target?.run(call) ?: AppCommandResult.Failed(CommandStrings.NOT_READY) }

    companion object {
        /**
         * The leading slash makes Class.getResource look this up from the classpath root, not
         * relative to this package.
         */
        const val GUIDE = "/app-commands.md"

        /** Reads the guide markdown from resources, or an empty string when it's missing. */
        fun guideText(): String =
            ChatCommands::class.java.getResource(GUIDE)
                ?.readText()
                .orEmpty()
    }
}
