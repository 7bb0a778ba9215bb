package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.WriteAction

/** O estado que a superfície de apenas-leitura da UI precisa. */
data class ReadOnlyUiState(
    /** Verdadeiro quando o app está em apenas-leitura. */
    val readOnly: Boolean = false,
    /** O porquê do veredito: escolhe o texto da faixa. */
    val reason: ReadOnlyReason = ReadOnlyReason.NEVER,
    /** A ação de escrita tentada e recusada, se houver. */
    val blocked: WriteAction? = null,
)
