package com.dralevo.aparte.app.desktop

/**
 * Decides the review prompt threshold of this build.
 */
internal object ReviewChoice {
    /**
     * Example for threshold: trial "5" gives 5 in any mode. "0", "-2" or "abc" give 3 for STORE
     * and null otherwise.
     */
    const val PROPERTY = "aparte.review"

    /**
     * The review threshold:
     * - [trial] parsed as a positive integer wins;
     * - otherwise a store build → 3;
     * - any other build → null, no review prompt.
     *
     * Anything in [trial] that is not a positive integer counts as not set.
     */
    fun threshold(mode: SubscriptionMode, trial: String?): Int? =
        trial?.toIntOrNull()?.takeIf { it > 0 }
            ?: if (mode == SubscriptionMode.STORE) 3 else null
}
