package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.licensing.Access
import com.dralevo.aparte.licensing.PeriodUnit
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StorePeriod
import com.dralevo.aparte.licensing.StoreProduct
import kotlinx.datetime.TimeZone
import kotlin.math.ceil

/**
 * The paywall's copy: every string the paywall shows, as a plain pure function of the data.
 *
 * A trial reads off the plan's [StoreProduct.trial], a price from [StoreProduct.price], a date from
 * the entitlement. The words themselves come from [SubscriptionStrings]; what is left here is
 * choosing which sentence to show and where to put the numbers.
 */
object PaywallCopy {

    /** How close to its end a cancelled trial must be for the paywall to show the trial-ending face. */
    const val ENDING_MS = 3 * 86_400_000L

    private const val DAY_MS = 86_400_000L

    /** Which face of the paywall [state] wants at [now]. */
    fun moment(state: PaywallUiState, now: Long): PaywallMoment {
        val status = state.status
        val ends = status.endsAt
        // Order matters here. A cancelled trial near its end shows the trial-ending face even when
        // the person holds a plan. A subscriber never sees the first-use face.
        return when {
            // A negative gap means the end has already passed, and it still counts as ending. The
            // window is 3 days, or 259,200,000 ms.
            status.trialCancelled &&
                ends != null && ends - now <= ENDING_MS -> PaywallMoment.TRIAL_ENDING
            state.current != null -> PaywallMoment.SUBSCRIBER
            state.entry == PaywallEntry.FIRST_USE -> PaywallMoment.FIRST_USE
            // This branch requires a loaded status. A status that hasn't loaded yet falls through
            // to the menu face instead of read-only.
            status.loaded && !status.active -> PaywallMoment.READ_ONLY
            else -> PaywallMoment.MENU
        }
    }

    /**
     * Everything the paywall shows, shaped by [state]: the head ([moment]), the plan cards, the
     * summary under the cards, the fine print, the action, the close button, and the messages.
     */
    fun texts(state: PaywallUiState, now: Long, timeZone: TimeZone): PaywallTexts {
        val moment = moment(state, now)
        val held = state.current
        val chosen = state.product(state.selected)
        val lifetime = state.selected == PlanId.LIFETIME
        // Switching plans is billed, not trialled: the CTA names it, and the fine print shows the date.
        val switching = held != null && chosen != null && !lifetime && state.selected != held
        // A trial offer exists only where the store attached one and the person has no plan yet.
        val trial = chosen?.trial?.takeIf { held == null && !lifetime }
        val renewal = state.status.endsAt?.let { date(it, now, timeZone) }
        val (eyebrow, pitch) = heading(state, moment, now, timeZone)
        val unit = per(chosen?.period)
        val summary = when {
            chosen == null -> ""
            lifetime -> SubscriptionStrings.summaryLifetime(chosen.price)
            // Without a renewal date a switch has no date to quote. It then falls to the paid
            // summary, because trial is always null once a plan is held.
            switching && renewal != null -> SubscriptionStrings.summarySwitch(chosen.price, unit, renewal)
            trial != null -> SubscriptionStrings.summaryTrial(length(trial.length), chosen.price, unit)
            else -> SubscriptionStrings.summaryPaid(chosen.price, unit)
        }
        // heldName stays null when nothing is held, which keeps the switch fine print from being
        // chosen.
        val heldName = held?.let { name(state.product(it), it) }
        val legal = when {
            lifetime -> SubscriptionStrings.FINE_LIFETIME
            // The switch fine print needs both the date and the held plan's name. If either is
            // missing, the plain subscription text is used.
            switching && renewal != null && heldName != null ->
                SubscriptionStrings.fineSwitch(renewal, name(chosen, state.selected), heldName)
            else -> SubscriptionStrings.FINE_SUBSCRIPTION
        }
        val action = when {
            // While a purchase is in flight, the wait label replaces every other action.
            state.phase == PaywallPhase.BUYING -> SubscriptionStrings.WAITING
            // A one-time purchase names its price when the product is known.
            lifetime -> chosen?.let { SubscriptionStrings.buy(it.price) }
                ?: SubscriptionStrings.BUY
            switching -> SubscriptionStrings.switchTo(name(chosen, state.selected))
            trial != null -> SubscriptionStrings.START_TRIAL
            else -> SubscriptionStrings.SUBSCRIBE
        }
        val later = when (moment) {
            PaywallMoment.FIRST_USE, PaywallMoment.TRIAL_ENDING -> SubscriptionStrings.NOT_NOW
            PaywallMoment.READ_ONLY -> SubscriptionStrings.KEEP_READ_ONLY
            PaywallMoment.MENU, PaywallMoment.SUBSCRIBER -> SubscriptionStrings.CLOSE
        }
        // On the web store the seller line follows the fine print in the same string.
        val primary = if (StoreVoice.web) "$legal ${SubscriptionStrings.SELLER}" else legal
        return PaywallTexts(
            moment,
            eyebrow,
            pitch,
            cards(state),
            summary,
            primary,
            action,
            later,
            note(state.note),
            done(state, now, timeZone),
            if (state.entry == PaywallEntry.FIRST_USE) SubscriptionStrings.GET_STARTED
            else SubscriptionStrings.CONTINUE,
        )
    }

    /**
     * What switching to [yearly] from [monthly] saves, in whole percent, or null when there is
     * nothing to claim: a product or a price is missing, the monthly price is not positive, the
     * currencies differ, or yearly is not actually cheaper.
     */
    fun savings(yearly: StoreProduct?, monthly: StoreProduct?): Int? {
        val y = yearly?.amount ?: return null
        val m = monthly?.amount ?: return null
        if (m <= 0.0 || yearly.currency != monthly.currency) return null
        // Floor keeps the claim from rounding up, and the takeIf drops a zero or negative result.
        // For example, yearly 50 and monthly 6 give 1 − 50/72 ≈ 0.305, so the figure is 30. Yearly
        // at or above twelve months gives null.
        return kotlin.math.floor((1 - y / (m * 12)) * 100).toInt().takeIf { it > 0 }
    }

    /** A trial length from the platform's period; weeks are counted in days. */
    fun length(period: StorePeriod): String = when (period.unit) {
        PeriodUnit.DAY -> SubscriptionStrings.days(period.value)
        // A two-week trial reads as 14 days.
        PeriodUnit.WEEK -> SubscriptionStrings.days(period.value * 7)
        PeriodUnit.MONTH -> SubscriptionStrings.months(period.value)
        PeriodUnit.YEAR -> SubscriptionStrings.years(period.value)
    }

    /** The headline-price suffix from the platform's period; no period means a one-time price. */
    fun per(period: StorePeriod?): String = when {
        period == null -> SubscriptionStrings.ONE_TIME
        // A single unit reads as "per" plus the unit's name. Any other count goes through length,
        // so three months reads as "per" plus the three-month length.
        period.value == 1 -> SubscriptionStrings.per(SubscriptionStrings.unit(period.unit.name))
        else -> SubscriptionStrings.per(length(period))
    }

    /** A store timestamp as a date in [timeZone]; the year is shown only when it differs from today's. */
    fun date(epochMs: Long, now: Long, timeZone: TimeZone): String {
        val date = MeetingTime.local(epochMs, timeZone).date
        val today = MeetingTime.local(now, timeZone).date
        return SubscriptionStrings.date(
            date.day,
            date.month.ordinal + 1,
            date.year.takeIf { it != today.year },
        )
    }

    /**
     * A plan's name from the platform's own title, or, when the store sent none or a blank one,
     * the shared fallback.
     */
    fun name(product: StoreProduct?, plan: PlanId): String = product?.name
        ?.takeIf { it.isNotBlank() }
        ?: when (plan) {
            PlanId.YEARLY -> SubscriptionStrings.YEARLY
            PlanId.MONTHLY -> SubscriptionStrings.MONTHLY
            PlanId.LIFETIME -> SubscriptionStrings.LIFETIME
        }

    /**
     * The headline pair for the moment. On first use the first product's trial length is the one
     * the person reads; where no product has a trial, the head pitches the product without a length.
     */
    private fun heading(
        state: PaywallUiState,
        moment: PaywallMoment,
        now: Long,
        timeZone: TimeZone,
    ): Pair<String, String> {
        // The headline takes the first product that carries a trial in store order, not the
        // selected plan's trial.
        val trial = state.products.firstNotNullOfOrNull { it.trial }
        return when (moment) {
            PaywallMoment.FIRST_USE -> if (trial != null) {
                SubscriptionStrings.tryFor(length(trial.length)) to
                    "${SubscriptionStrings.PITCH} ${SubscriptionStrings.CANCEL_ANYTIME}"
            } else {
                SubscriptionStrings.NO_TRIAL_TITLE to SubscriptionStrings.PITCH
            }
            PaywallMoment.TRIAL_ENDING -> {
                // Partial days round up, so 1.2 days left reads as 2. A gap just past zero reads
                // as 1. A passed end gives ceil of a negative fraction, which is 0.
                val days = state.status.endsAt?.let { ceil((it - now).toDouble() / DAY_MS).toInt() } ?: 0
                SubscriptionStrings.endsIn(days) to SubscriptionStrings.ENDING_BODY
            }
            PaywallMoment.READ_ONLY -> SubscriptionStrings.READ_ONLY_TITLE to SubscriptionStrings.READ_ONLY_BODY
            PaywallMoment.MENU -> SubscriptionStrings.GENERIC_TITLE to SubscriptionStrings.PITCH
            PaywallMoment.SUBSCRIBER -> {
                // moment returns SUBSCRIBER only when current is set, so this fallback exists only
                // for the type.
                val held = state.current ?: PlanId.MONTHLY
                val ends = state.status.endsAt
                SubscriptionStrings.yourPlan(name(state.product(held), held)) to when {
                    state.status.access == Access.TRIAL && ends != null ->
                        SubscriptionStrings.trialUntil(date(ends, now, timeZone))
                    // Monthly holders see what moving to yearly would save, when the store's prices back it ([savings]).
                    held == PlanId.MONTHLY ->
                        SubscriptionStrings.switchPitch(savings(state.product(PlanId.YEARLY), state.product(PlanId.MONTHLY)))
                    else -> SubscriptionStrings.LIFETIME_PITCH
                }
            }
        }
    }

    /**
     * The plan cards, one per store product. Yearly shows its per-month figure when the store sent
     * one, monthly and lifetime a fixed line; the trial, offered only to someone with no plan yet,
     * follows that line. Yearly earns its tag from the store's own prices ([savings]) or not at all.
     */
    private fun cards(state: PaywallUiState): List<PlanCard> {
        val held = state.current
        val yearlySaving = savings(state.product(PlanId.YEARLY), state.product(PlanId.MONTHLY))
        return state.products.map { product ->
            val current = product.plan == held
            // A person who already holds a plan sees no trial wording on any card.
            val offered = product.trial?.takeIf { held == null }
            val figure = when (product.plan) {
                PlanId.YEARLY -> product.perMonth
                    ?.let(SubscriptionStrings::perMonth)
                    ?: SubscriptionStrings.per(SubscriptionStrings.unit("YEAR"))
                PlanId.MONTHLY -> SubscriptionStrings.BILLED_MONTHLY
                PlanId.LIFETIME -> SubscriptionStrings.ONE_PAYMENT
            }
            PlanCard(
                product.plan,
                name(product, product.plan),
                when {
                    current -> SubscriptionStrings.YOUR_PLAN
                    // The current-plan tag outranks the saving tag.
                    product.plan == PlanId.YEARLY && yearlySaving != null -> SubscriptionStrings.save(yearlySaving)
                    else -> null
                },
                current,
                !current && product.plan == state.selected,
                // The trial words only where the store attached a trial and this person has no plan yet.
                offered?.let { "$figure · ${SubscriptionStrings.freeFor(length(it.length))}" } ?: figure,
                product.price,
                per(product.period),
            )
        }
    }

    // --- Messages ---

    /** The message for a restore, purchase or key outcome, or null when there is none. */
    private fun note(note: PaywallNote?): String? = when (note) {
        null -> null
        PaywallNote.RESTORE_NONE -> SubscriptionStrings.RESTORE_NONE
        PaywallNote.RESTORE_FAILED -> SubscriptionStrings.RESTORE_FAILED
        PaywallNote.PURCHASE_FAILED -> SubscriptionStrings.PURCHASE_FAILED
        PaywallNote.PURCHASE_UNVERIFIED -> SubscriptionStrings.PURCHASE_UNVERIFIED
        PaywallNote.PAYMENT_NOT_FOUND -> SubscriptionStrings.PAYMENT_NOT_FOUND
        PaywallNote.CHANGE_IN_PORTAL -> SubscriptionStrings.CHANGE_IN_PORTAL
        PaywallNote.KEY_NOT_FOUND -> SubscriptionStrings.KEY_NOT_FOUND
        PaywallNote.KEY_INACTIVE -> SubscriptionStrings.KEY_INACTIVE
        PaywallNote.KEY_LIMIT -> SubscriptionStrings.KEY_LIMIT
        PaywallNote.KEY_UNKNOWN -> SubscriptionStrings.KEY_UNKNOWN
        PaywallNote.KEY_FAILED -> SubscriptionStrings.KEY_FAILED
    }

    /**
     * The confirmation after a purchase or restore. A buy that started a trial of the bought plan
     * reads as a trial, with the price that follows and the date it ends; a switch names the new
     * plan and the date; anything else reads as a plain subscription.
     */
    private fun done(state: PaywallUiState, now: Long, timeZone: TimeZone): String {
        val plan = state.bought
        val bought = plan?.let { state.product(it) }
        return when {
            // A restore outranks any purchase outcome in the same state.
            state.restored -> SubscriptionStrings.DONE_RESTORED
            plan == PlanId.LIFETIME && state.cancelSubscription ->
                SubscriptionStrings.DONE_LIFETIME_CANCEL
            plan == PlanId.LIFETIME -> SubscriptionStrings.DONE_LIFETIME
            plan != null && bought != null -> {
                val endsAt = state.status.endsAt
                when {
                    // A trial reads as the bought plan's trial only when the entitlement names
                    // that same plan.
                    state.status.access == Access.TRIAL && endsAt != null && state.status.subscription == plan ->
                        SubscriptionStrings.doneTrial(date(endsAt, now, timeZone), bought.price, per(bought.period))
                    // A switch carries a different plan than the one bought; an entitlement already
                    // reading that plan is the same subscription, not a switch to it.
                    state.status.subscription != null && state.status.subscription != plan && endsAt != null ->
                        SubscriptionStrings.doneSwitch(
                            name(bought, plan),
                            date(endsAt, now, timeZone),
                        )
                    else -> SubscriptionStrings.DONE_SUBSCRIPTION
                }
            }
            else -> SubscriptionStrings.DONE_SUBSCRIPTION
        }
    }
}
