package com.dralevo.aparte.core.assets

/**
 * Where the asset install stands.
 *
 * Every state carries [done] and [total], the progress so far and the expected total.
 */
sealed interface InstallState {
    /** Progress so far and the expected total. */
    val done: Long
    /**
     * Declared on the interface so progress can be read from any state without matching its
     * subtype.
     */
    val total: Long

    /** Checking what's already installed. */
    data class Checking(override val done: Long, override val total: Long) : InstallState

    /** Not installed yet. */
    data class NotInstalled(override val done: Long, override val total: Long) : InstallState

    /** Downloading. */
    data class Downloading(override val done: Long, override val total: Long) : InstallState

    /** The download is paused. */
    data class Paused(override val done: Long, override val total: Long) : InstallState

    /** Installation finished; [done] always equals [total]. */
    data class Installed(override val total: Long) : InstallState {
        /**
         * A getter rather than a constructor property, so done can never differ from total, and
         * equals, hashCode, toString and copy take only total into account.
         */
        override val done: Long get() = total
    }

    /** The install couldn't finish. */
    data class Failed(val problem: InstallProblem, override val done: Long, override val total: Long) :
        InstallState
}
