/*
 * Translates the subscription screen's billing and entry-point values into the analytics enums
 * through stateless functions that share nothing. The source, access and plan mappings are
 * exhaustive `when` expressions with no else branch, so a new value in the matching source type
 * will not compile until it gets a mapping here. Only end and restore weigh more than one input:
 * end looks at both the failure and the result of an outcome, and restore looks at both the store
 * result and whether access is active.
 */
package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.analytics.AccessLevel
import com.dralevo.aparte.core.analytics.PaywallSource
import com.dralevo.aparte.core.analytics.PlanName
import com.dralevo.aparte.core.analytics.PurchaseEnd
import com.dralevo.aparte.core.analytics.RestoreEnd
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.PurchaseOutcome
import com.dralevo.aparte.licensing.PurchaseResult
import com.dralevo.aparte.licensing.RestoreResult
import com.dralevo.aparte.licensing.StoreFailure

/** Maps the billing domain's types onto the analytics vocabulary. */
object PurchaseTracking {
    /** Where the paywall was opened from. */
    fun source(entry: PaywallEntry): PaywallSource =
        when (entry) {
            PaywallEntry.FIRST_USE -> PaywallSource.FIRST_USE
            PaywallEntry.MENU -> PaywallSource.MENU
            PaywallEntry.SETTINGS -> PaywallSource.SETTINGS
            PaywallEntry.NOTICE -> PaywallSource.NOTICE
            // The blocked entry is reported under the read-only source.
            PaywallEntry.BLOCKED -> PaywallSource.READ_ONLY
        }

    fun access(access: Access): AccessLevel =
        when (access) {
            Access.NONE -> AccessLevel.NONE
            Access.TRIAL -> AccessLevel.TRIAL
            Access.SUBSCRIBED -> AccessLevel.SUBSCRIBED
            Access.LIFETIME -> AccessLevel.LIFETIME
        }

    fun plan(plan: PlanId): PlanName =
        when (plan) {
            PlanId.MONTHLY -> PlanName.MONTHLY
            PlanId.YEARLY -> PlanName.YEARLY
            PlanId.LIFETIME -> PlanName.LIFETIME
        }

    fun end(outcome: PurchaseOutcome): PurchaseEnd =
        when {
            // NOT_ALLOWED is told by the failure, checked before the result.
            outcome.failure == StoreFailure.NOT_ALLOWED -> PurchaseEnd.NOT_ALLOWED
            // Past the NOT_ALLOWED check, the first matching result wins; for example, PENDING
            // with any other failure maps to PENDING.
            outcome.result == PurchaseResult.PURCHASED -> PurchaseEnd.PURCHASED
            outcome.result == PurchaseResult.PENDING -> PurchaseEnd.PENDING
            outcome.result == PurchaseResult.CANCELLED -> PurchaseEnd.CANCELLED
            // Any result not matched above ends as FAILED.
            outcome.result == PurchaseResult.UNVERIFIED -> PurchaseEnd.UNVERIFIED
            else -> PurchaseEnd.FAILED
        }

    /** OK says nothing about whether anything came back - the access does. */
    fun restore(
        result: RestoreResult,
        active: Boolean,
    ): RestoreEnd =
        when (result) {
            // A successful restore with no active access is reported as NOTHING_FOUND rather than
            // RESTORED.
            RestoreResult.OK -> if (active) RestoreEnd.RESTORED else RestoreEnd.NOTHING_FOUND
            RestoreResult.CANCELLED -> RestoreEnd.CANCELLED
            RestoreResult.FAILED -> RestoreEnd.FAILED
        }
}
