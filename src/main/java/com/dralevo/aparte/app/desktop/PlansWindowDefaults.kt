package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.subscription.PaywallEntry

/**
 * Pure, Compose-free presentation rules for the paywall's standalone desktop window, so the
 * product decisions are unit-testable without the window itself.
 */
object PlansWindowDefaults {
    /** Initial content width. */
    const val WIDTH = 640
    /** Initial content height. */
    const val HEIGHT = 820

    /** Floor content area a user can shrink the window to. */
    const val MIN_WIDTH = 560
    /** See [MIN_WIDTH]. */
    const val MIN_HEIGHT = 620

    /** Title-bar strip height. */
    const val TITLE_BAR = 40f

    /**
     * The one product rule this seam owns: the paywall never opens from the first-use entry
     * (see [PaywallEntry]). A pure predicate, so the rule is testable without a composition.
     */
    fun shows(visible: Boolean, entry: PaywallEntry): Boolean =
        visible && entry != PaywallEntry.FIRST_USE
}
