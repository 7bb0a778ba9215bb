package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.stt.SystemSpeech

/**
 * What the picked engine means on this device. APPLE is only a choice while the system
 * speech engine is available; otherwise, and for every other choice, it is PARAKEET.
 */
internal fun effectiveEngine(kind: TranscriptionEngineKind, system: SystemSpeech): TranscriptionEngineKind =
    if (kind == TranscriptionEngineKind.APPLE && system.available) TranscriptionEngineKind.APPLE
    else TranscriptionEngineKind.PARAKEET
