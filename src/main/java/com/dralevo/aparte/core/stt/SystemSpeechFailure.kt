/*
 * An exception carrying only a message, thrown when system speech fails.
 */
package com.dralevo.aparte.core.stt

class SystemSpeechFailure(message: String) : Exception(message)
