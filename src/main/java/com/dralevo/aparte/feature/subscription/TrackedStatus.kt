package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.SubscriptionChange
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StoreStatus

/**
 * The slice of a [StoreStatus] that matters for subscription analytics, flattened to primitives so it
 * can be encoded as a comma-separated string and compared with an earlier one.
 */
internal data class TrackedStatus(
    val access: Access,
    val plan: PlanId?,
    val willRenew: Boolean,
    val grace: Boolean,
    val retry: Boolean,
    val revoked: Boolean,
) {
    /**
     * Booleans are written as "true"/"false", which [decode] compares against.
     */
    fun encode(): String = listOf(
        access.name, plan?.name ?: "", willRenew, grace, retry, revoked,
    ).joinToString(",")

    companion object {
        /** The trackable slice of [status], or null while it has not loaded or the user never had access. */
        fun of(status: StoreStatus): TrackedStatus? {
            if (!status.loaded) return null
            if (status.access == Access.NONE && status.lastPlan == null && !status.revoked) return null
            return TrackedStatus(
                access = status.access,
                plan = status.plan ?: status.lastPlan,
                willRenew = status.active && status.willRenew,
                grace = status.inGrace,
                retry = status.billingRetry,
                revoked = status.revoked,
            )
        }

        /** Parses an encoded status; null for an absent or unrecognized value. */
        fun decode(text: String?): TrackedStatus? {
            val parts = text?.split(',') ?: return null
            // Must match the six fields [encode] writes.
            if (parts.size != 6) return null
            val access = Access.entries.firstOrNull { it.name == parts[0] } ?: return null
            // An unrecognized plan name, including the blank written for a null plan, decodes to a
            // null plan instead of rejecting the whole value.
            val plan = PlanId.entries.firstOrNull { it.name == parts[1] }
            return TrackedStatus(
                access = access, plan = plan,
                willRenew = parts[2] == "true", grace = parts[3] == "true",
                retry = parts[4] == "true", revoked = parts[5] == "true",
            )
        }

        /** The one funnel event a change from [previous] to [current] represents, or null for no change. */
        fun change(previous: TrackedStatus, current: TrackedStatus): SubscriptionChange? {
            val was = previous.access != Access.NONE
            val now = current.access != Access.NONE
            // Branches are ordered and the first match wins, so each transition yields one event.
            // A refund is checked first so that revoking access reports REFUNDED rather than
            // EXPIRED.
            return when {
                current.revoked && !previous.revoked -> SubscriptionChange.REFUNDED
                current.access == Access.TRIAL && previous.access != Access.TRIAL -> SubscriptionChange.TRIAL_STARTED
                current.access == Access.SUBSCRIBED && previous.access == Access.TRIAL -> SubscriptionChange.CONVERTED
                current.access == Access.LIFETIME && previous.access != Access.LIFETIME -> SubscriptionChange.PURCHASED
                current.access == Access.SUBSCRIBED && !was -> SubscriptionChange.PURCHASED
                current.grace && !previous.grace -> SubscriptionChange.GRACE
                current.retry && !previous.retry -> SubscriptionChange.BILLING_RETRY
                was && !now -> SubscriptionChange.EXPIRED
                now && previous.willRenew && !current.willRenew -> SubscriptionChange.RENEWAL_OFF
                // Requiring access before and after keeps a first purchase that renews from also
                // counting as turning renewal on.
                now && was && !previous.willRenew && current.willRenew -> SubscriptionChange.RENEWAL_ON
                else -> null
            }
        }
    }
}
