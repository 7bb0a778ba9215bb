/*
 * Declares a fixed set of error area constants, each one an AnalyticsId, so it can go wherever
 * that type is expected.
 */
package com.dralevo.aparte.core.analytics

enum class ErrorArea : AnalyticsId {
    CRASH,
    SYNC,
    DATA_OPEN,
    BACKUP,
    AUDIT_EXPORT,
    PRINT,
    UNLOCK,
    SECURITY,
    UPDATE,
    PROVIDER_TEST,
    FILE_READ,
    PAYWALL,
    RECORDING,
    NOTE_PIN,
    PLAYBACK,
    EDITOR,
    CHAT,
    SPEECH_INSTALL,
    DATA_ERASE,
    AGENTS,
    VOICE,
    FORMULA,
    IMPORT,
    SENTENCE_FIX;
}
