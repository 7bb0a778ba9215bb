/*
 * The per-locale state of OS speech recognition, from unavailable to installed.
 */
package com.dralevo.aparte.core.stt

enum class SystemSpeechStatus {
    UNAVAILABLE,
    UNSUPPORTED,
    NOT_INSTALLED,
    INSTALLED,
}
