package com.dralevo.aparte.feature.subscription

import com.dralevo.aparte.licensing.PlanId

/** Test tags for the paywall pane. */
object PaywallTags {
    /**
     * Root tag; every other tag here is prefixed with paywall.
     */
    const val PANE = "paywall"
    const val CTA = "paywall.cta"
    const val CLOSE = "paywall.close"
    const val RESTORE = "paywall.restore"
    const val RETRY = "paywall.retry"
    const val DONE = "paywall.done"
    const val NOTE = "paywall.note"
    const val PAID = "paywall.paid"
    const val ACCOUNT = "paywall.account"
    const val HERO = "paywall.hero"
    const val KEY = "paywall.key"
    const val ACTIVATE = "paywall.activate"
    const val HAVE_KEY = "paywall.haveKey"

    /**
     * Lowercases the plan's name, so a plan named ANNUAL yields paywall.plan.annual.
     */
    fun plan(plan: PlanId) = "paywall.plan.${plan.name.lowercase()}"
}
