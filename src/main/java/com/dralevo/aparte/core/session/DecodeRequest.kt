package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.SourceKind

/** Everything worth decoding: audio content plus the identity to file it under. */
internal class DecodeRequest(
    val kind: DecodeKind,
    val channel: SourceKind,
    /** Sentence this serves — for a caption, the next sentence id at request time. */
    val sentenceId: Long,
    /** Channel-absolute sample where the sentence or segment begins. */
    val partStart: Long,
    val startMs: Long,
    val endMs: Long,
    /** Audio time where [samples] begins. */
    val audioStartMs: Long,
    val samples: FloatArray,
    /** Speech spans covered by a final decode. */
    val spans: List<LongRange> = emptyList(),
)
