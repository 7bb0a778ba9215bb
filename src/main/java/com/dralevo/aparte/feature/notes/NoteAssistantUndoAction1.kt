package com.dralevo.aparte.feature.notes

import java.util.concurrent.CancellationException

/** Runs the undo, and marks the action undone only if the undo itself succeeded. */
internal suspend fun NoteAssistant.runUndoAction(
    undo: suspend () -> Unit, entryId: Int, position: Int,
) {
    try {
        undo()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        asker.failed()
        // Returning here leaves the action not marked undone when the undo threw.
        return
    }
    // Only the action at position changes; the others keep their state.
    update(entryId) { one ->
        one.copy(actions = one.actions.mapIndexed { numbered, two ->
            if (numbered == position) two.copy(undone = true) else two
        })
    }
}
