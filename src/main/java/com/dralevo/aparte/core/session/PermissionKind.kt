package com.dralevo.aparte.core.session

/**
 * A checklist row on the recording screen. Each kind maps to the one settings
 * pane the user has to open to fix it.
 */
enum class PermissionKind(val pane: SettingsPane) {
    MICROPHONE(SettingsPane.MICROPHONE),
    /**
     * AUDIO_CAPTURE is the pane to open, even though the kind is named SYSTEM_AUDIO.
     */
    SYSTEM_AUDIO(SettingsPane.AUDIO_CAPTURE);
}
