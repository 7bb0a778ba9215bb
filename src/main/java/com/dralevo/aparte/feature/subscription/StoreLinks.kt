package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.licensing.StoreStatus

/** Os endereços das lojas e do suporte. */
object StoreLinks {
    /** A gestão da assinatura na App Store. */
    const val MANAGE = "https://apps.apple.com/account/subscriptions"
    /** A cobrança da conta na App Store. */
    const val BILLING = "https://apps.apple.com/account/billing"
    /** Suporte, no idioma do app. */
    fun help(): String = localized(
        "https://help.example/suporte.html",
        "https://help.example/support.html",
    )

    /**
     * O botão "Gerenciar assinatura": na web, o endereço de gestão do [status] ou, sem ele,
     * o suporte; fora da web, a App Store.
     */
    fun manage(status: StoreStatus): String =
        if (StoreVoice.web) status.manageUrl ?: help() else MANAGE

    /** A cobrança na App Store, ou o mesmo atalho de gestão (e o mesmo fallback) na web. */
    fun billing(status: StoreStatus): String =
        if (StoreVoice.web) status.manageUrl ?: help() else BILLING
}
