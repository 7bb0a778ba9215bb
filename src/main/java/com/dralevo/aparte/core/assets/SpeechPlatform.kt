package com.dralevo.aparte.core.assets

/**
 * `true` quando o sistema operacional é macOS; decide o catálogo em [SpeechModels.current].
 */
val coreMlTranscription: Boolean =
    (System.getProperty("os.name") ?: "").startsWith("Mac", ignoreCase = true)
