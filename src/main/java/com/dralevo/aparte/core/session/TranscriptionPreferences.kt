package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Which engine a note starts life with, kept in the settings.
 *
 * Absent reads as null rather than as a default.
 */
class TranscriptionPreferences(private val settings: SettingsStore) {

    /**
     * Nothing stored emits null, so the caller picks the fallback engine.
     */
    fun observe(): Flow<TranscriptionEngineKind?> =
        settings.observe(KEY).map { it?.let(TranscriptionEngineKind::fromCode) }

    suspend fun set(kind: TranscriptionEngineKind) {
        settings.set(KEY, kind.code)
    }

    companion object {
        /**
         * Renaming this key leaves engines already saved under it unread.
         */
        const val KEY = "transcription.engine"
    }
}
