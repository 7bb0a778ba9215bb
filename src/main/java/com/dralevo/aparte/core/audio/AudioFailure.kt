package com.dralevo.aparte.core.audio

/** Why an [AudioSource] could not produce (or keep producing) audio. */
enum class AudioFailure {
    /**
     * Carried by AudioSourceException, so callers can react to the cause instead of parsing its
     * message.
     */
    PERMISSION_DENIED,
    DEVICE_LOST,
    SOURCE_GONE,
    APP_QUIT,
    START_FAILED,
}
