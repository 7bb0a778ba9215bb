package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StoreProduct
import com.dralevo.aparte.licensing.StoreStatus

import kotlinx.datetime.TimeZone

/**
 * The plain facts of the subscription card, derived from [StoreStatus] by [of].
 *
 * - [plan] is the plan in effect.
 * - [status] is what that plan means now: active, cancelled, or lapsed.
 * - [next] is the money line. It always says something; "no charge" is a
 *   line, never a blank.
 * - [warning] carries a tone, not a colour.
 * - [action] decides whether [actionLabel] is shown.
 * - [plans] is its own line because it is a navigation, not a fact.
 * - [readOnly] marks the one state in which the card's controls are disabled.
 */
data class SubscriptionSummary(
    val plan: String,
    val status: String,
    val next: String,
    val warning: SummaryWarning? = null,
    val action: SummaryAction? = null,
    val plans: String? = null,
    val readOnly: Boolean = false,
) {
    /**
     * Null exactly when there is no action, so a button appears only when it has a label.
     */
    val actionLabel: String? get() = when (action) {
        null -> null
        SummaryAction.MANAGE -> SubscriptionSettingsStrings.MANAGE
        SummaryAction.UPDATE_PAYMENT -> SubscriptionSettingsStrings.UPDATE_PAYMENT
    }

    companion object {
        fun of(
            status: StoreStatus,
            products: List<StoreProduct>,
            timeZone: TimeZone,
        ): SubscriptionSummary {
            val s = SubscriptionSettingsStrings

            // Nothing is known until the store status has loaded.
            if (!status.loaded) return SubscriptionSummary(plan = "—", status = s.CHECKING, next = "—")

            // Plan names and prices come from the matching store product, if any.
            fun product(plan: PlanId) = products.firstOrNull { it.plan == plan }
            fun name(plan: PlanId) = PaywallCopy.name(product(plan), plan)
            fun price(plan: PlanId) = product(plan)?.price

            // Null when the store gives no end date; most charge lines then fall back to no
            // charge.
            val ends = status.endsAt?.let { fullDate(it, timeZone) }

            return when (status.access) {
                Access.LIFETIME -> {
                    // A subscription still held alongside lifetime is shown as well.
                    val duplicate = status.subscription.takeIf { status.lifetimeWithSubscription }
                    val next = when {
                        duplicate == null -> s.NO_CHARGE
                        // A duplicate subscription with no end date has no date to charge on, so
                        // it also reads as no charge.
                        ends == null -> s.NO_CHARGE
                        // Priced as the pending plan if there is one, otherwise
                        // as the duplicate subscription.
                        else -> s.chargeFrom(price(status.nextPlan ?: duplicate), ends, name(duplicate))
                    }
                    SubscriptionSummary(
                        plan = name(PlanId.LIFETIME),
                        status = s.FOREVER,
                        next = next,
                        warning = duplicate?.let {
                            SummaryWarning(s.lifetimeAndSubscription(name(it)), SummaryTone.WARNING)
                        },
                        // Manage is offered only with a duplicate subscription or a license.
                        action = SummaryAction.MANAGE.takeIf { duplicate != null || status.license != null },
                    )
                }

                Access.TRIAL -> {
                    // A trial with no plan recorded is named and priced as yearly.
                    val trialPlan = status.plan ?: PlanId.YEARLY
                    SubscriptionSummary(
                        plan = s.trialPlan(name(trialPlan)),
                        status = ends?.let { s.trialUntil(it).takeIf { status.willRenew } ?: s.trialCancelled(it) } ?: s.ACTIVE,
                        next = if (status.willRenew && ends != null) {
                            // A pending plan change sets the price of the first charge after the
                            // trial.
                            s.charge(price(status.nextPlan ?: trialPlan), ends)
                        } else {
                            s.NO_CHARGE
                        },
                        action = SummaryAction.MANAGE,
                        plans = s.SEE_PLANS.takeIf { !status.willRenew },
                    )
                }

                // The grace date is formatted here because subscribed takes no time zone.
                Access.SUBSCRIBED -> subscribed(status, ::name, ::price, ends, status.graceUntil?.let { fullDate(it, timeZone) })

                Access.NONE -> {
                    // A refund and a billing retry both read NONE; only a
                    // billing retry offers a payment update.
                    val plan = s.NO_PLAN
                    val expiry = status.endedAt?.let { s.expired(fullDate(it, timeZone)) } ?: s.NEVER
                    val next = s.NO_CHARGE
                    SubscriptionSummary(
                        plan = plan,
                        status = when {
                            // Refund is checked first, so a revoked purchase that is also in
                            // billing retry reads as refunded and gets no payment update.
                            status.revoked -> s.REFUNDED
                            status.billingRetry -> s.BILLING_FAILED
                            else -> expiry
                        },
                        next = next,
                        warning = SummaryWarning(s.READ_ONLY_WARNING, SummaryTone.INFO),
                        action = SummaryAction.UPDATE_PAYMENT.takeIf { status.billingRetry && !status.revoked },
                        plans = s.SEE_PLANS,
                        readOnly = true,
                    )
                }
            }
        }

        /** A subscription that is running, cancelled-but-paid-up, or in a grace period. */
        private fun subscribed(
            status: StoreStatus,
            name: (PlanId) -> String,
            price: (PlanId) -> String?,
            ends: String?,
            grace: String?,
        ): SubscriptionSummary {
            val s = SubscriptionSettingsStrings
            // Falls back to the held subscription, then to monthly, so a plan name is always
            // shown.
            val plan = status.plan ?: status.subscription ?: PlanId.MONTHLY

            // A grace period overrides renewal and cancellation: the status is pending, the charge
            // line is a retry, the action is a payment update, and there is no plans link.
            if (grace != null) {
                return SubscriptionSummary(
                    plan = name(plan),
                    status = s.PENDING,
                    next = s.RETRYING,
                    warning = SummaryWarning(s.billing(grace), SummaryTone.WARNING),
                    action = SummaryAction.UPDATE_PAYMENT,
                )
            }

            val next = status.nextPlan ?: plan
            // With a license, charges are pointed at the portal; otherwise the
            // line says what the store will charge.
            val charge = when {
                // Checked first, so with a license the line points at the portal even when the
                // subscription will not renew or has no end date.
                StoreVoice.license -> s.IN_PORTAL
                !status.willRenew || ends == null -> s.NO_CHARGE
                // A pending plan change is charged at the next renewal.
                next != plan -> s.chargeSwitch(price(next), ends, name(next))
                else -> s.charge(price(plan), ends)
            }

            val cancelling = !status.willRenew
            // Monthly subscribers staying on monthly are offered the yearly plan.
            val switchToAnnual = !cancelling && plan == PlanId.MONTHLY && next == PlanId.MONTHLY

            return SubscriptionSummary(
                plan = name(plan),
                status = when {
                    // With a license the status stays active even when cancelling, which matches
                    // the portal charge line.
                    cancelling && ends != null && !StoreVoice.license -> s.cancelled(ends)
                    else -> s.ACTIVE
                },
                next = charge,
                action = SummaryAction.MANAGE,
                plans = when {
                    cancelling -> s.SEE_PLANS
                    switchToAnnual -> s.switchTo(name(PlanId.YEARLY))
                    else -> null
                },
            )
        }

        /** Formats [epochMs] as a calendar date in [timeZone]. */
        fun fullDate(epochMs: Long, timeZone: TimeZone): String {
            val date = MeetingTime.local(epochMs, timeZone).date
            // Month.ordinal counts from zero, so JANUARY (0) is passed as month 1 and DECEMBER
            // (11) as 12.
            return SubscriptionStrings.date(date.day, date.month.ordinal + 1, date.year)
        }
    }
}
