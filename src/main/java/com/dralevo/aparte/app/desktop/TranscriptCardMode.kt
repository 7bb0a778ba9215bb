/*
 * Lists the six states a transcript card can be in.
 */
package com.dralevo.aparte.app.desktop

internal enum class TranscriptCardMode { RECORDING, PAUSED, FINALIZING, REVIEW, SAVED, MISSING }
