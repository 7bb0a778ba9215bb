package com.dralevo.aparte.feature.settings

/** One row in the microphone picker. */
data class MicrophoneOption(
    val uid: String?,
    val label: String,
)
