package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.licensing.StoreKind

/**
 * A voz da loja na tela: carrega o tipo de loja até os textos que mudam conforme quem
 * vendeu. O padrão é a App Store.
 */
object StoreVoice {
    /**
     * Volatile makes a kind set on one thread visible to text built on another thread.
     */
    @Volatile
    var kind: StoreKind = StoreKind.APP_STORE

    /** Verdadeiro para a loja web e para a licença. */
    val web: Boolean
        get() = kind == StoreKind.WEB ||
            kind == StoreKind.LICENSE

    /** Verdadeiro só para a licença. */
    val license: Boolean
        get() = kind == StoreKind.LICENSE

    /** O nome de quem cobra, dito ao cliente: Dodo Payments na licença, Paddle no resto. */
    val seller: String
        get() = if (license) DODO else PADDLE

    const val PADDLE = "Paddle"
    const val DODO = "Dodo Payments"
}
