package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.localized

/**
 * Copy localizada do aviso de assinatura, num lugar só. O nome de quem cobra
 * entra por [StoreVoice].
 */
object NoticeStrings {
    /** "acaba em N dia(s)" do trial, seguido do aviso de que o app fica só para leitura. */
    fun trialEnding(days: Int): String = SubscriptionStrings.endsIn(days) +
        localized(
            ". Depois, o Aparte fica só para leitura, com as suas notas guardadas.",
            ". After that, Aparte becomes read only, with your notes kept.",
        )

    /** Falha de cobrança com o prazo [date], na voz de quem cobra de fato ([StoreVoice]). */
    fun billing(date: String): String = voiced(
        localized(
            "A App Store não conseguiu renovar a sua assinatura. Atualize a forma de pagamento até $date para não perder o acesso.",
            "The App Store couldn't renew your subscription. Update your payment method by $date to keep access.",
        ),
    ) {
        // The two texts differ only in who failed to renew: the App Store or StoreVoice.seller.
        val seller = StoreVoice.seller
        localized(
            "O $seller não conseguiu renovar a sua assinatura. Atualize a forma de pagamento até $date para não perder o acesso.",
            "$seller couldn't renew your subscription. Update your payment method by $date to keep access.",
        )
    }

    /**
     * Getters, not stored values, so localized runs again on every read and nothing is cached
     * here.
     */
    val LIFETIME_AND_SUBSCRIPTION: String
        get() = localized(
            "Você comprou a vitalícia e ainda tem uma assinatura ativa. Cancele a assinatura para não ser cobrado de novo.",
            "You bought the lifetime purchase and still have an active subscription. Cancel the subscription so you aren't charged again.",
        )
    val UPDATE_PAYMENT: String get() = localized("Atualizar pagamento", "Update Payment")
    val MANAGE: String get() = localized("Gerenciar assinatura", "Manage Subscription")
    val DISMISS: String get() = localized("Fechar aviso", "Dismiss Notice")
}
