package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.RenewalState
import com.dralevo.aparte.licensing.StoreFailure
import com.dralevo.aparte.licensing.StoreRenewal
import com.dralevo.aparte.licensing.StoreSnapshot
import com.dralevo.aparte.licensing.StoreTransaction
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads a [RevenueCatSubscriber] body and turns it into the provider-neutral [StoreSnapshot].
 * Products are matched to plans by their store identifier ([PlanId.of]).
 */
object RevenueCatSnapshot {

    /** The subscriber inside a reply body; null when the body does not decode. */
    fun parse(body: String): RevenueCatSubscriber? =
        runCatching { json.decodeFromString(Reply.serializer(), body).subscriber }.getOrNull()

    /** True while the subscriber has never held a subscription, so the trial can be offered. */
    fun eligible(subscriber: RevenueCatSubscriber?): Boolean =
        subscriber?.subscriptions?.keys?.none { PlanId.of(it)?.subscription == true } ?: true

    /** The lifetime entitlement the subscriber holds, if any. */
    fun lifetimeOf(subscriber: RevenueCatSubscriber?): RevenueCatEntitlement? =
        subscriber?.entitlements?.values?.firstOrNull { PlanId.of(it.productIdentifier) == PlanId.LIFETIME }

    /**
     * The snapshot at [now]. [refunded] is when a lifetime entitlement was first found missing;
     * it is reported as a revoked lifetime purchase.
     */
    fun of(
        subscriber: RevenueCatSubscriber,
        now: Long,
        refunded: Long? = null,
        failure: StoreFailure? = null,
    ): StoreSnapshot {
        val periods = subscriber.subscriptions.mapNotNull { (id, sub) ->
            val plan = PlanId.of(id)?.takeIf { it.subscription } ?: return@mapNotNull null
            sub to StoreTransaction(
                plan = plan,
                purchasedAt = time(sub.purchaseDate) ?: 0L,
                expiresAt = time(sub.expiresDate),
                revokedAt = time(sub.refundedDate),
                intro = sub.periodType == "trial" || sub.periodType == "intro",
                sandbox = sub.sandbox,
            )
        }
        val lifetime = lifetimeOf(subscriber)?.let {
            StoreTransaction(
                plan = PlanId.LIFETIME,
                purchasedAt = time(it.purchaseDate) ?: 0L,
                sandbox = subscriber.purchases[PlanId.LIFETIME.productId].orEmpty().any { p -> p.sandbox },
            )
        }
        val gone = refunded?.let { StoreTransaction(PlanId.LIFETIME, purchasedAt = it, revokedAt = it) }
        val live = periods.map { it.second }
            .filter { it.revokedAt == null && (it.expiresAt ?: Long.MAX_VALUE) > now }
        return StoreSnapshot(
            entitlements = live + listOfNotNull(lifetime),
            latest = periods.map { it.second } + listOfNotNull(lifetime, gone),
            renewal = periods.maxByOrNull { it.second.expiresAt ?: Long.MAX_VALUE }?.let { (sub, tx) -> renewal(sub, tx, now) },
            failure = failure,
            checkedAt = now,
            manageUrl = subscriber.managementUrl,
        )
    }

    /** The renewal state of the latest subscription period. */
    private fun renewal(sub: RevenueCatSubscription, tx: StoreTransaction, now: Long): StoreRenewal {
        val grace = time(sub.graceDate)
        val issue = sub.billingIssueDate != null
        val state = when {
            tx.revokedAt != null -> RenewalState.REVOKED
            (tx.expiresAt ?: Long.MAX_VALUE) > now -> RenewalState.SUBSCRIBED
            grace != null && grace > now -> RenewalState.GRACE
            issue -> RenewalState.RETRY
            else -> RenewalState.EXPIRED
        }
        return StoreRenewal(
            plan = tx.plan,
            state = state,
            willAutoRenew = sub.unsubscribeDate == null && tx.revokedAt == null,
            next = tx.plan,
            expiresAt = tx.expiresAt,
            graceUntil = grace,
            retry = issue,
            intro = tx.intro,
        )
    }

    private fun time(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    @Serializable
    private class Reply(val subscriber: RevenueCatSubscriber)

    private val json = Json { ignoreUnknownKeys = true }
}
