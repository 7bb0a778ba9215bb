package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.session.RecordingConfig

/** Stores the config's type as the default, then starts recording. */
internal class StartRecordingJob(private val config: RecordingConfig, private val presenter: RecorderPresenter) {
    suspend fun run() {
        // A null typeId keeps the stored default; if setType throws, recording never starts.
        config.typeId?.let { presenter.defaults.setType(it) }
        presenter.control.start(config)
    }
}
