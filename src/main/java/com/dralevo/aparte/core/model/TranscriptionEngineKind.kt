package com.dralevo.aparte.core.model

/**
 * Which transcription engine was used, identified by its [code] string.
 */
enum class TranscriptionEngineKind(val code: String) {
    /**
     * fromCode compares codes exactly and case-sensitively, so renaming one makes its old string
     * resolve to PARAKEET.
     */
    PARAKEET("parakeet"),
    APPLE("apple");

    companion object {
        /**
         * Resolves a [code] back to an engine kind. Null or an unrecognized
         * code falls back to [PARAKEET] rather than throwing.
         */
        fun fromCode(code: String?): TranscriptionEngineKind =
            entries.firstOrNull { it.code == code } ?: PARAKEET
    }
}
