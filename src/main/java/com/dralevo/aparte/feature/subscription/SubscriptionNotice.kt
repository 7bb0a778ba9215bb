package com.dralevo.aparte.feature.subscription

/** Qual dos três avisos urgentes está valendo, já em ordem de prioridade. */
enum class SubscriptionNotice {
    /** O teste cancelado termina em breve: o botão leva aos planos. */
    TRIAL_ENDING,

    /** A renovação está em período de carência: o pagamento precisa de atenção. */
    BILLING,

    /** Há uma assinatura viva junto de uma compra vitalícia. O botão abre a gestão. */
    LIFETIME_AND_SUBSCRIPTION,
}
