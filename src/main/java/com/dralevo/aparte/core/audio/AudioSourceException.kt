package com.dralevo.aparte.core.audio

/** Thrown by an [AudioSource] when it cannot start or continue delivering frames. */
class AudioSourceException(val failure: AudioFailure, message: String) : Exception(message)
