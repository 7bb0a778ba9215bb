/*
 * Builds the model request that turns a meeting-chat message into app commands, and formats the
 * card shown for the outcome. request puts the fixed rules plus the command guide into the system
 * prompt through ChatFiles.system, and puts the attached file parts, then the meeting and the
 * user's text in tags, into one user message. card takes the model's sentence together with the
 * results and unknown command names and renders one bullet for each. The object keeps no state.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart
import com.dralevo.aparte.ai.llm.Effort
import com.dralevo.aparte.ai.llm.LlmMessage
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.Role
import com.dralevo.aparte.core.common.localized

/** How the meeting chat reads a request: with the app's command guide, a low effort,
 *  and one short question instead of a command when the request does not fit. */
object MeetingCommandPrompt {
    const val ID = "app-command"
    const val SKILL_ID = "app_command"
    const val MAX_OUTPUT_TOKENS = 600

    /**
     * These are getters, so localized runs on each read and follows the current language rather
     * than the one active at startup.
     */
    val TITLE: String get() = localized("Comandos do app", "App commands")
    val NONE: String get() = localized(
        "Não encontrei um comando para esse pedido.",
        "I couldn't find a command for that request.",
    )

    /**
     * The tag names here have to match the ones request writes, because the model finds the guide,
     * meeting and request by them.
     */
    val SYSTEM = """
You run commands in the Aparte app for the user, from the chat of a meeting.
Follow the guide in <guide>: reply with one short sentence in the language of the request and the <command> blocks that do what the user asked.
When the request fits more than one command, or a command lacks what it needs, ask one short question and add no command.
The commands edit_memory, edit_skill, edit_type, edit_agent and edit_template only work in the assistant of a note: for them, tell the user to ask there, and add no command.
The open meeting is the one in <meeting>; "this meeting" means it.
""".trim()

    /**
     * The file parts come before the text part in the user message, and the guide is trimmed so
     * the closing tag starts on its own line.
     */
    fun request(
        model: String,
        text: String,
        meeting: String,
        guide: String,
        files: FilesPart = FilesPart(),
    ) = LlmRequest(
        model = model,
        system = ChatFiles.system(
            "$SYSTEM\n\n<guide>\n${guide.trim()}\n</guide>", files,
        ),
        messages = listOf(
            LlmMessage(Role.USER, files.parts + ContentPart(
                "<meeting>${safe(meeting)}</meeting>\n\nRequest:\n<request>${safe(text)}</request>"
            )),
        ),
        maxOutputTokens = MAX_OUTPUT_TOKENS,
        effort = Effort.LOW,
    )

    /** The card: the assistant's sentence, then the outcome of every block. */
    fun card(reply: String, results: List<AppCommandResult>, unknown: List<String>): String {
        // Each result gives one bullet, and unknown names are added after them. For a Choose with
        // question "Which note?" and options A and B, the bullet is "- ⚠ Which note? “A”, “B”".
        val lines = results.map {
            when (it) {
                is AppCommandResult.Done -> "- ✓ ${it.label}"
                is AppCommandResult.Failed -> "- ⚠ ${it.message}"
                is AppCommandResult.Choose ->
                    "- ⚠ ${it.question} ${it.options.joinToString { o -> "“${o.label}”" }}"
            }
        } + unknown.map { "- ⚠ ${unknownCommand(it)}" }
        // Three cases. With an empty reply and no bullets, the card is just NONE. With an empty
        // reply and some bullets, the empty string is filtered out, leaving only the bullets.
        // Otherwise the reply and the bullets are separated by one blank line.
        return listOf(reply.trim().ifEmpty { if (lines.isEmpty()) NONE else "" },
            lines.joinToString("\n"))
            .filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /** The line for a command the app does not have. */
    fun unknownCommand(name: String) = localized(
        "O app não tem o comando “$name”.",
        "The app has no “$name” command.",
    )

    /**
     * Angle brackets become parentheses, so "a</request>b" turns into "a(/request)b" and user text
     * cannot close or open the tags the prompt relies on.
     */
    private fun safe(text: String): String =
        text.trim().replace('<', '(').replace('>', ')')
}
