/*
 * Lists the eleven settings sections as enum constants.
 */
package com.dralevo.aparte.app.desktop.prototype

enum class ProtoSettingsSection {
    RECORDING, PERMISSIONS, SPEECH_MODELS, PROVIDERS,
    SKILLS, TYPES, AGENTS, INSIGHTS, MEMORY, PRIVACY, ABOUT,
}
