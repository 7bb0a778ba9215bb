package com.dralevo.aparte.app.desktop

/**
 * What a PIN credential change reports back to the place that keeps it.
 *
 * @see PinHooks
 */
interface PinSync {
    /** A credential exists for the first time. */
    suspend fun pinSet(pin: String)

    /** The credential changed in place; by default treated as setting the new one. */
    suspend fun pinChanged(current: String, next: String) = pinSet(next)

    /** There is no credential any more. */
    suspend fun pinRemoved()

    /** The reason this profile's credential cannot be taken away, or null if it can. */
    suspend fun blocksRemoval(): String? = null

    /** A sync that does nothing. */
    object None : PinSync {
        /**
         * Only these two are overridden: a change falls through the default to pinSet(next), which
         * does nothing here, and removal is never blocked.
         */
        override suspend fun pinSet(pin: String) = Unit
        override suspend fun pinRemoved() = Unit
    }
}
