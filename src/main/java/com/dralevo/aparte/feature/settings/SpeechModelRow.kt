package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.assets.ModelAsset

/** A row of the speech-models panel. */
data class SpeechModelRow(
    val asset: ModelAsset,
    val installed: Boolean,
    val bundled: Boolean = false,
)
