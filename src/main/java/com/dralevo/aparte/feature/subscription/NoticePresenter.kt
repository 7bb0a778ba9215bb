package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.licensing.StoreStatus
import com.dralevo.aparte.licensing.Subscriptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Estado do aviso de assinatura: deriva o aviso corrente do [StoreStatus] e da
 * hora de parede, e não re-exibe na sessão um aviso que já foi fechado.
 */
class NoticePresenter(
    subscriptions: Subscriptions,
    private val clock: WallClock,
    private val onPlans: () -> Unit,
    private val open: (String) -> Unit,
) {
    /** O status da loja, ao vivo. */
    val status: StateFlow<StoreStatus> = subscriptions.status

    /** Avisos já fechados NESTA sessão, até reabrir o app. */
    private val _dismissed = MutableStateFlow<Set<SubscriptionNotice>>(emptySet())
    /**
     * Kept only in memory, so a new presenter starts with nothing dismissed.
     */
    val dismissed: StateFlow<Set<SubscriptionNotice>> = _dismissed.asStateFlow()

    /** A hora de parede, em milissegundos desde a época. */
    fun now(): Long = clock.epochMillis()

    /** O aviso que a faixa do topo mostra agora, se não foi fechado nesta sessão. */
    fun current(): SubscriptionNotice? =
        SubscriptionNotices.of(status.value, now())?.takeIf { it !in _dismissed.value }

    /** A ação do aviso: o fim do trial abre os planos, os demais abrem a URL da loja. */
    fun act(notice: SubscriptionNotice) {
        // Exhaustive when, so a new SubscriptionNotice value won't compile until it gets an action
        // here.
        when (notice) {
            SubscriptionNotice.TRIAL_ENDING -> onPlans()
            // Links read status.value at tap time, not when the notice was computed.
            SubscriptionNotice.BILLING -> open(StoreLinks.billing(status.value))
            SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION ->
                open(StoreLinks.manage(status.value))
        }
    }

    /** Fecha o aviso até a próxima abertura do app. */
    fun dismiss(notice: SubscriptionNotice) {
        // Adding a notice that is already dismissed leaves the set unchanged. update retries if
        // another write races.
        _dismissed.update { it + notice }
    }
}
