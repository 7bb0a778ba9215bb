package com.dralevo.aparte.core.session

/**
 * Whether what we heard of a voice is enough for an embedding.
 */
enum class VoiceReadiness {
    /** Enough to embed right away. */
    READY,
    /** Less than one window. Kept, embedded once it can be. */
    SHORT,
}
