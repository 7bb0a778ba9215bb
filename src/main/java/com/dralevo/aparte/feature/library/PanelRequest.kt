package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId

/// Pedido de abrir uma aba de painel de uma reunião. `request` distingue pedidos repetidos da MESMA aba, para que
/// ainda registrem mudança.
data class PanelRequest(
    val meetingId: MeetingId,
    val kind: PanelRequestKind,
    val request: Long,
)
