package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.SourceKind

/**
 * A live sentence — a growing partial, then a final one.
 *
 * [part] numbers the pieces one sentence is split into. The pieces share
 * [sentenceId] and the `[startMs, endMs)` window.
 */
data class LiveSentence(
    val channel: SourceKind,
    val sentenceId: Long,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val final: Boolean,
    val part: Int = 0,
    /** Quem falou; nulo quando desconhecido. */
    val speaker: Int? = null,
    /** Id do segmento ligado à frase. */
    val segmentId: Long? = null,
    val caption: String = "",
    val tail: String = "",
    /** Nome ligado à voz; nulo quando não há. */
    val name: String? = null,
    /** A ligação de [name] veio de uma identificação já conhecida. */
    val recognized: Boolean = false,
    /** Distingue, no [key], trechos de uma mesma fala; 0 não entra no [key]. */
    val piece: Int = 0,
    /** Texto anterior à edição; nulo quando não houve edição. */
    val original: String? = null,
    /** Modelo que reescreveu o texto. */
    val editedModel: String? = null,
    val span: IntRange? = null,
    /** `false` enquanto a tradução desta fala ainda chega em pedaços. */
    val ends: Boolean = true,
) {
    /**
     * Builds the key from channel name, sentenceId and part, adding piece only when it is above
     * zero. For sentenceId 7 and part 2, the key ends in "-7-2", and piece 3 makes it end in
     * "-7-2-3". A piece of 0 or below gives the same key as having no piece.
     */
    val key get() = "${channel.name}-$sentenceId-$part" + if (piece > 0) "-$piece" else ""

    /** Houve edição: [original] guarda o texto anterior. */
    val edited get() = original != null
}
