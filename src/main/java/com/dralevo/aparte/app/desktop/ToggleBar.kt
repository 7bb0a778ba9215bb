package com.dralevo.aparte.app.desktop

/** Toggles the floating bar. */
internal fun toggleBarAction(windows: AppWindows): () -> Unit = windows::toggleBar
