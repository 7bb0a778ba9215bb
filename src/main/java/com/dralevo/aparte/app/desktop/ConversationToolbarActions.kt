package com.dralevo.aparte.app.desktop

/**
 * Ações da barra contextual superior da conversa: alternar os painéis,
 * nota rápida, cópia, exportação, renomear, excluir, alternar a barra e
 * fechar a conversa.
 */
internal class ConversationToolbarActions(
    val togglePanel: (SidePanel) -> Unit,
    val newNote: (() -> Unit)?,
    val copy: (() -> Unit)?,
    val export: (() -> Unit)?,
    val rename: (() -> Unit)?,
    val delete: (() -> Unit)?,
    val toggleBar: () -> Unit,
    val close: (() -> Unit)? = null,
)
