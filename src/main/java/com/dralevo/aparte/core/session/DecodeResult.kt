package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.stt.Transcript

/** What came back from the engine, with request metadata and timing. */
internal class DecodeResult(
    val request: DecodeRequest,
    val transcript: Transcript,
    val waitMs: Long,
    val decodeMs: Long,
)
