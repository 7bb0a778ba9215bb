package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.RenewalState
import com.dralevo.aparte.licensing.StoreFailure
import com.dralevo.aparte.licensing.StoreRenewal
import com.dralevo.aparte.licensing.StoreSnapshot
import com.dralevo.aparte.licensing.StoreTransaction

import kotlinx.serialization.Serializable

/**
 * The Dodo license record. Entitlements, renewal state and
 * transactions are derived from it by [snapshot].
 *
 * `endedAt` is optional; records without it decode as null and the
 * end date falls back to `checkedAt`.
 */
@Serializable
data class DodoLicense(
    val key: String,          // never shown back in full (see [hint])
    val instance: String,
    val plan: PlanId,
    val activatedAt: Long,
    val checkedAt: Long,
    val valid: Boolean = true,
    val endedAt: Long? = null,
) {
    /**
     * Only letters and digits count, so "AB-12-CD-34" shows as "••••CD34"; a key with fewer than
     * four of them shows all it has.
     */
    val hint: String
        get() = "••••" + key.filter { it.isLetterOrDigit() }.takeLast(4)

    /**
     * Builds the provider-neutral [StoreSnapshot] this record implies.
     * A subscription within 14 days of activation reads as a trial.
     * An invalid subscription yields an expired renewal.
     */
    fun snapshot(
        now: Long,
        live: Boolean,
        portal: String?,
        failure: StoreFailure? = null,
    ): StoreSnapshot {
        val env = !live
        // Only subscriptions can be in trial, and at exactly activatedAt plus 14 days the trial
        // has ended.
        val inTrial = plan.subscription && now < activatedAt + NAVS14_MS
        val tx = if (valid) {
            StoreTransaction(
                plan = plan,
                purchasedAt = activatedAt,
                // At least one day past the last check; during a trial,
                // at least the trial end.
                expiresAt = if (plan.subscription) {
                    // The trial end wins only while in trial; e.g. activated 3 days before the
                    // last check, expiry is check plus 11 days rather than plus 1.
                    maxOf(checkedAt + 24 * 60 * 60_000L,
                          if (inTrial) activatedAt + NAVS14_MS else 0L)
                } else {
                    null
                },
                intro = inTrial,
                sandbox = env,
            )
        } else {
            // An invalid record's end date goes to expiresAt for subscriptions and to revokedAt for
            // one-time plans.
            StoreTransaction(
                plan = plan,
                purchasedAt = activatedAt,
                expiresAt = if (plan.subscription) endedAt ?: checkedAt else null,
                revokedAt = if (plan.subscription) null else endedAt ?: checkedAt,
                sandbox = env,
            )
        }
        val renewal = if (!valid && plan.subscription) {
            StoreRenewal(
                plan = plan,
                state = RenewalState.EXPIRED,
                willAutoRenew = false,
                expiresAt = tx.expiresAt,
            )
        } else null
        // An invalid record stays in transactions but grants no entitlement.
        return StoreSnapshot(
            entitlements = if (valid) listOf(tx) else emptyList(),
            latest = listOf(tx),
            renewal = renewal,
            failure = failure,
            checkedAt = now,
            manageUrl = portal,
            license = hint,
        )
    }

    companion object {
        // Trial window for subscriptions: 14 days from activation.
        private const val NAVS14_MS = 14L * 24 * 60 * 60 * 1000
    }
}
