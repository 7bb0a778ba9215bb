package com.dralevo.aparte.core.assets

/** The models a speech session needs (VAD + STT required, speaker optional). */
class SpeechCatalog(val transcription: ModelAsset?, vad: ModelAsset, speakers: ModelAsset) {
    /** Required models (a missing one makes a session not ready). */
    val required: List<ModelAsset> = listOfNotNull(vad, transcription)

    /** Optional models — speaker model. */
    val optional: List<ModelAsset> = listOf(speakers)

    /** Every model the engine may load. */
    val all: List<ModelAsset> = required + optional

    /** Models shipped with the build: the VAD and speaker model. */
    val bundled: List<ModelAsset> = listOf(vad, speakers)

    /** Models that are not bundled and must be downloaded. */
    val downloads: List<ModelAsset> = all - bundled.toSet()
}
