package com.dralevo.aparte.feature.recorder

/** The headline shown for a recorder problem. */
fun RecorderProblem.title(): String = when (this) {
    // The when has no else branch, so a new RecorderProblem case won't compile until it gets a
    // title.
    RecorderProblem.MicrophoneDenied -> RecorderStrings.MIC_DENIED_TITLE
    RecorderProblem.SystemAudioSilent -> RecorderStrings.SILENT_TITLE
    is RecorderProblem.ModelsMissing -> RecorderStrings.MODELS_TITLE
    is RecorderProblem.Interrupted -> RecorderStrings.INTERRUPTED_TITLE
    is RecorderProblem.Failed -> RecorderStrings.FAILED_TITLE
}
