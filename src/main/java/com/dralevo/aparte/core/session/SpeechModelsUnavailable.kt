package com.dralevo.aparte.core.session

/**
 * The speech models are not available. Carries a human-readable message.
 */
class SpeechModelsUnavailable(message: String) : Exception(message)
