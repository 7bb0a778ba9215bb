package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.stt.Transcript

/** A recognized transcript and its confidence for the system backend. */
data class ScoredTranscript(val transcript: Transcript, val confidence: Double)
