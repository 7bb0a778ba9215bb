package com.dralevo.aparte.core.stt.mac

/** A failure of the local speech engine. */
class SpeechEngineFailure(message: String) : Exception(message)
