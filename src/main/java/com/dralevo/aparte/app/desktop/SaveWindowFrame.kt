package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.storage.SettingsStore

// Persists the encoded window frame in the settings store.
suspend fun saveWindowFrame(settingsStore: SettingsStore, frame: WindowFrame) =
  settingsStore.set("window.settings.frame", frame.encode())
