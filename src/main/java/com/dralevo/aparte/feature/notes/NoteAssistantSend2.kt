package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.DocTurn
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.ModelOption
import java.util.concurrent.CancellationException

/** Runs one note reply: edit the note (when there is a request), then apply the note commands. */
internal suspend fun NoteAssistant.runSend(
    request: String, entry: NoteChatEntry, files: List<String>, option: ModelOption,
    history: List<DocTurn>, pageId: Long?, ready: List<ChatFile>, chosenScope: AssistScope,
) {
    val resolved = try {
        if (request.isEmpty()) {
            // Names only, no request: nothing to edit, no call to make.
            entry.copy(reply = NoteStrings.stored(files))
        } else {
            editNote(entry, option, request, history, pageId, files = files, ready = ready)
        }
    } catch (cancel: CancellationException) {
        // A cancelled send rethrows here, so cancellation is never reported as a network error.
        throw cancel
    } catch (error: Exception) {
        // The editing call failed: say so.
        asker.failed()
        entry.copy(error = EngineStrings.NETWORK)
    }
    // Commands run even when the edit failed, on the entry carrying the error.
    val done = commands(resolved, option)
    val full = if (files.isNotEmpty() && done.reply != null && request.isNotEmpty())
        // Stored names are prefixed only when there was a request; with no request the reply
        // already is those names, and this avoids repeating them.
        done.copy(reply = "${NoteStrings.stored(files)} ${done.reply}") else done
    finish(chosenScope, pageId, full)
}
