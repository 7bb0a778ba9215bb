package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.notes.NoteMemoryWatcher

/** Feed an edited note's body to the note memory watcher. */
internal class NoteMemoryWatcherEdited(private val memoryWatcher: NoteMemoryWatcher) : (Long, String) -> Unit {
    /**
     * Passes id and body through unchanged and in the same order.
     */
    override fun invoke(id: Long, body: String) {
        memoryWatcher.edited(id, body)
    }
}
