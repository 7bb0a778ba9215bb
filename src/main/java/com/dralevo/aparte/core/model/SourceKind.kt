package com.dralevo.aparte.core.model

/**
 * Which lane a transcribed segment came from — the system mix ("them") or
 * the mic ("you").
 */
enum class SourceKind { SYSTEM, MICROPHONE }
