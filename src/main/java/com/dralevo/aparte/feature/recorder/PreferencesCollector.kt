package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.session.RecordingPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the recording preferences into the presenter. */
internal class PreferencesCollector(private val presenter: RecorderPresenter):FlowCollector<RecordingPreferences> {
    override suspend fun emit(value: RecordingPreferences) {
        // Replaces the whole preferences object; nothing is merged with the previous value.
        presenter.preferences.value = value
    }
}
