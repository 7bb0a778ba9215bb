package com.dralevo.aparte.app.desktop

// Bound callable reference to AppWindows.hideBar.
internal fun hideBarRef(windows: AppWindows): () -> Unit = windows::hideBar
