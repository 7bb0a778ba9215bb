package com.dralevo.aparte.core.assets

/** What a [ModelAsset] is for — layout folder + catalog grouping. */
enum class ModelKind(val folder: String) {
    /** Speech-to-text recognizer. */
    STT("stt"),

    /** Voice activity detection. */
    VAD("vad"),

    /** Speaker model. */
    SPEAKER("speaker"),
    /**
     * Folder values are path segments; changing one relocates installed models.
     */
    ;
}
