package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.licensing.StoreStatus
import kotlin.math.ceil
import kotlinx.datetime.TimeZone

/**
 * Qual aviso urgente está valendo, como função pura do estado, e o texto, o elemento e
 * o botão de cada um.
 */
object SubscriptionNotices {

    private const val DAY_MS = 86_400_000L

    /** Qual aviso deve aparecer agora, se algum. */
    fun of(status: StoreStatus, now: Long): SubscriptionNotice? = when {
        // antes de o estado carregar, nenhum aviso.
        !status.loaded -> null
        // Branch order sets priority: lifetime beats grace, and grace beats an ending trial. At
        // most one notice is returned.
        status.lifetimeWithSubscription -> SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION
        status.inGrace -> SubscriptionNotice.BILLING
        // o teste cancelado avisa nos últimos três dias antes de acabar.
        status.trialCancelled -> {
            val endsAt = status.endsAt
            when {
                // A missing or already passed end date shows nothing.
                endsAt == null || endsAt <= now -> null
                // The bound is inclusive, so exactly three days left still warns.
                endsAt - now <= 3 * DAY_MS -> SubscriptionNotice.TRIAL_ENDING
                else -> null
            }
        }
        else -> null
    }

    fun text(notice: SubscriptionNotice, status: StoreStatus, now: Long, timeZone: TimeZone): String =
        when (notice) {
            SubscriptionNotice.TRIAL_ENDING -> {
                // Partial days round up: 2.1 days left shows 3. Through of(), this ranges 1..3. A
                // missing endsAt gives 0.
                val days = status.endsAt?.let { ceil((it - now).toDouble() / DAY_MS).toInt() } ?: 0
                NoticeStrings.trialEnding(days)
            }

            // A missing graceUntil passes an empty date string.
            SubscriptionNotice.BILLING ->
                NoticeStrings.billing(status.graceUntil?.let { PaywallCopy.date(it, now, timeZone) }.orEmpty())

            SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION ->
                NoticeStrings.LIFETIME_AND_SUBSCRIPTION
        }

    fun element(notice: SubscriptionNotice): ElementId = when (notice) {
        SubscriptionNotice.TRIAL_ENDING -> ElementId.OPEN_PLANS
        SubscriptionNotice.BILLING -> ElementId.UPDATE_PAYMENT
        SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION -> ElementId.MANAGE_SUBSCRIPTION
    }

    fun button(notice: SubscriptionNotice): String = when (notice) {
        SubscriptionNotice.TRIAL_ENDING -> ReadOnlyStrings.PLANS
        SubscriptionNotice.BILLING -> NoticeStrings.UPDATE_PAYMENT
        SubscriptionNotice.LIFETIME_AND_SUBSCRIPTION -> NoticeStrings.MANAGE
    }
}
