package com.dralevo.aparte.feature.subscription

/**
 * O desfecho de uma ação da tela de assinatura: só o identificador, nunca o texto.
 */
enum class SettingsNote {
    /** A restauração encontrou compras. */
    RESTORED,

    /** A restauração terminou sem nenhuma compra. */
    RESTORE_NONE,

    /** A restauração falhou. */
    RESTORE_FAILED,

    /** A chave foi ativada neste aparelho. */
    ACTIVATED,

    /** A licença saiu deste aparelho. */
    DEACTIVATED,

    /** A desativação falhou. */
    DEACTIVATE_FAILED,

    /** A chave não existe. */
    KEY_NOT_FOUND,

    /** A chave não está ativa. */
    KEY_INACTIVE,

    /** A chave bateu no limite de ativações. */
    KEY_LIMIT,

    /** A chave não foi reconhecida. */
    KEY_UNKNOWN,

    /** A conferência da chave falhou. */
    KEY_FAILED,
}
