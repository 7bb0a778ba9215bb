package com.dralevo.aparte.app.desktop

/** Bound callable reference to AppWindows.toggleTranscript. */
internal fun toggleTranscriptRef(windows: AppWindows): () -> Unit = windows::toggleTranscript
