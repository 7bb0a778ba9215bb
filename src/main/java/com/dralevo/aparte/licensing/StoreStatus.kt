package com.dralevo.aparte.licensing

/**
 * Snapshot of access derived from the store. The defaults, with loaded false, stand for a store
 * that has not answered yet.
 */
data class StoreStatus(
    /** the store has reported */
    val loaded: Boolean = false,

    /** access tier */
    val access: Access = Access.NONE,

    /** plan granting access */
    val plan: PlanId? = null,

    /** plan of a live subscription, whatever access tier it grants */
    val subscription: PlanId? = null,

    /** current entitlement expiry */
    val endsAt: Long? = null,

    /** auto-renews when the period ends */
    val willRenew: Boolean = false,

    /** plan billing moves to */
    val nextPlan: PlanId? = null,

    /** grace deadline */
    val graceUntil: Long? = null,

    /** lapsed but in billing retry */
    val billingRetry: Boolean = false,

    /** plan of the last entitlement once none is active */
    val lastPlan: PlanId? = null,

    /** the last entitlement was an unrevoked trial */
    val lastTrial: Boolean = false,

    /** when the access ended */
    val endedAt: Long? = null,

    /** access ended by revocation */
    val revoked: Boolean = false,

    /** access held through the tolerance window while the store answer is unsure */
    val tolerated: Boolean = false,

    /** a sandbox transaction was seen */
    val sandbox: Boolean = false,

    /** store management URL */
    val manageUrl: String? = null,

    /** time of the purchase */
    val purchasedAt: Long? = null,

    /** license identifier */
    val license: String? = null
) {
    /** access is currently held */
    val active: Boolean get() = access != Access.NONE

    /** lifetime holder with a renewing subscription */
    val lifetimeWithSubscription: Boolean
        get() = access == Access.LIFETIME && subscription != null && willRenew

    /** trial that will not renew */
    val trialCancelled: Boolean
        get() = access == Access.TRIAL && !willRenew

    /** grace window in force while access is held */
    val inGrace: Boolean get() = graceUntil != null && active

    /**
     * Earliest pending expiry, grace or tolerance deadline after [now], null
     * when nothing is pending.
     */
    fun nextCheck(now: Long): Long? {
        // The tolerance deadline is added only for a tolerated status. Example: endsAt 1000 gives
        // a check at 259,201,000.
        val pending = listOf(endsAt, graceUntil, endsAt?.plus(TOLERANCE_MS).takeIf { tolerated })
        return pending.filterNotNull().filter { it > now }.minOrNull()
    }

    companion object {
        /**
         * 72 hours = 259,200,000 ms.
         */
        const val TOLERANCE_MS = 72L * 60 * 60 * 1000

        /**
         * derive never sets license, so it is copied from the snapshot here.
         */
        fun of(snapshot: StoreSnapshot, now: Long): StoreStatus =
            derive(snapshot, now).copy(license = snapshot.license)

        /**
         * Precedence: lifetime first, then a live subscription, then a lapsed period in grace,
         * then the tolerance window, and otherwise no access.
         */
        private fun derive(snapshot: StoreSnapshot, now: Long): StoreStatus {
            val renewal = snapshot.renewal
            val sandbox = (snapshot.entitlements + snapshot.latest).any { it.sandbox }

            val lifetime = snapshot.entitlements
                .firstOrNull { it.plan == PlanId.LIFETIME && it.revokedAt == null }

            // A period with no expiresAt counts as never ending, so it is chosen over any dated
            // period.
            val recurring = snapshot.entitlements
                .filter { it.plan.subscription && it.revokedAt == null && valid(it, renewal, now) }
                .maxByOrNull { it.expiresAt ?: Long.MAX_VALUE }

            /* renewal detail applies to the owned plan, or to a lapsed period in grace */
            val report = renewal?.takeIf {
                // With no live period, the renewal still applies if it is in grace. This feeds the
                // lapsed-in-grace branch.
                it.plan == recurring?.plan ||
                    (recurring == null && it.state == RenewalState.GRACE)
            }

            /* grace deadline still ahead */
            val grace = renewal?.graceUntil?.takeIf {
                renewal.state == RenewalState.GRACE && it > now
            }

            // Lifetime outranks a subscription, but a held subscription is still reported.
            // willRenew needs that subscription to exist, and no grace deadline is set here.
            if (lifetime != null) {
                return StoreStatus(
                    loaded = true,
                    access = Access.LIFETIME,
                    plan = PlanId.LIFETIME,
                    subscription = recurring?.plan,
                    endsAt = recurring?.expiresAt,
                    willRenew = recurring != null && report?.willAutoRenew == true,
                    nextPlan = report?.next,
                    sandbox = sandbox,
                    manageUrl = snapshot.manageUrl,
                    purchasedAt = lifetime.purchasedAt
                )
            }

            // With no matching renewal report, the period is assumed to renew onto its own plan.
            if (recurring != null) {
                return StoreStatus(
                    loaded = true,
                    /* the intro phase of an offer is a trial, whatever the plan */
                    access = if (recurring.intro) Access.TRIAL else Access.SUBSCRIBED,
                    plan = recurring.plan,
                    subscription = recurring.plan,
                    endsAt = recurring.expiresAt,
                    willRenew = report?.willAutoRenew ?: true,
                    nextPlan = report?.next ?: recurring.plan,
                    graceUntil = grace,
                    billingRetry = report?.retry ?: false,
                    sandbox = sandbox,
                    manageUrl = snapshot.manageUrl,
                    purchasedAt = recurring.purchasedAt
                )
            }

            /* a lapsed period inside its grace window is paid access again */
            if (report != null && grace != null) {
                // This period has lapsed and is held only by grace, so it is always flagged as
                // billing retry.
                return StoreStatus(
                    loaded = true,
                    access = Access.SUBSCRIBED,
                    plan = report.plan,
                    subscription = report.plan,
                    endsAt = report.expiresAt,
                    willRenew = report.willAutoRenew,
                    nextPlan = report.next,
                    graceUntil = grace,
                    billingRetry = true,
                    sandbox = sandbox,
                    manageUrl = snapshot.manageUrl
                )
            }

            /* nothing holds access: look at the most recent subscription */
            val overdue = snapshot.latest
                .filter { it.plan.subscription }
                .maxByOrNull { it.expiresAt ?: it.purchasedAt }

            val gone = snapshot.latest
                .firstOrNull { it.plan == PlanId.LIFETIME && it.revokedAt != null }

            val trialLapse = overdue?.takeIf { it.intro && it.revokedAt == null }

            // willRenew and nextPlan come from the renewal whatever its plan.
            return if (overdue != null && tolerable(overdue, renewal, snapshot, now)) {
                val toleranceTier = if (overdue.intro) Access.TRIAL else Access.SUBSCRIBED
                StoreStatus(
                    loaded = true,
                    access = toleranceTier,
                    plan = overdue.plan,
                    subscription = overdue.plan,
                    endsAt = overdue.expiresAt,
                    willRenew = renewal?.willAutoRenew ?: true,
                    nextPlan = renewal?.next ?: overdue.plan,
                    tolerated = true,
                    sandbox = sandbox,
                    manageUrl = snapshot.manageUrl,
                    purchasedAt = overdue.purchasedAt
                )
            } else {
                // endedAt is the revocation time when there is one, otherwise the expiry. The
                // revoked lifetime is used only when no subscription exists.
                StoreStatus(
                    loaded = true,
                    access = Access.NONE,
                    billingRetry = renewal?.state == RenewalState.RETRY,
                    lastPlan = overdue?.plan ?: gone?.plan,
                    lastTrial = trialLapse != null,
                    endedAt = (overdue ?: gone)?.let { it.revokedAt ?: it.expiresAt },
                    revoked = (overdue ?: gone)?.revokedAt != null,
                    sandbox = sandbox,
                    manageUrl = snapshot.manageUrl
                )
            }
        }

        /*
         * A subscription counts while unexpired, extended by a grace window on
         * its own plan and by the tolerance window.
         */
        private fun valid(transaction: StoreTransaction, renewal: StoreRenewal?, now: Long): Boolean =
            transaction.expiresAt?.let {
                // Grace extends only a period on the renewal's own plan. Example: expiresAt 1000
                // and graceUntil 5000 stay valid while now < 5000 + 259,200,000. A period with no
                // expiry is always valid.
                val grace = renewal?.takeIf { r -> r.state == RenewalState.GRACE && r.plan == transaction.plan }
                    ?.graceUntil ?: 0L
                now < maxOf(it, grace) + TOLERANCE_MS
            } ?: true

        /*
         * An unrevoked period still inside the tolerance window keeps access
         * while the store answer is unsure, unless the renewal for its plan
         * reports it expired, revoked or in billing retry.
         */
        private fun tolerable(
            last: StoreTransaction,
            renewal: StoreRenewal?,
            snapshot: StoreSnapshot,
            now: Long
        ): Boolean = last.expiresAt?.let { end ->
            if (last.revokedAt != null || now >= end + TOLERANCE_MS) return@let false
            // A renewal for a different plan is ignored, which leaves state null and counts as
            // unsure.
            val state = renewal?.takeIf { it.plan == last.plan }?.state
            // Unsure means the fetch failed, no renewal matches this plan, or the store still says
            // SUBSCRIBED or UNKNOWN after expiry. GRACE with no failure is not unsure, so it gets
            // no tolerance.
            val unsure = snapshot.failure != null || state == null ||
                state == RenewalState.SUBSCRIBED ||
                state == RenewalState.UNKNOWN
            // These states deny tolerance even when the fetch failed. A period without expiresAt
            // is never tolerable.
            unsure && state != RenewalState.EXPIRED &&
                state != RenewalState.REVOKED &&
                state != RenewalState.RETRY
        } ?: false
    }
}
