package com.dralevo.aparte.app.desktop

/**
 * Fans out to every [PinSync] hook.
 *
 * Each hook runs on its own, so one hook that fails cannot stop the rest from hearing about the
 * change. The removal guard returns the first reason any hook gives; a hook that fails gives none.
 */
class PinHooks(private val hooks: List<PinSync>) : PinSync {

    override suspend fun pinSet(pin: String) {
        hooks.forEach { runCatching { it.pinSet(pin) } }
    }

    override suspend fun pinChanged(current: String, next: String) {
        hooks.forEach { runCatching { it.pinChanged(current, next) } }
    }

    override suspend fun pinRemoved() {
        hooks.forEach { runCatching { it.pinRemoved() } }
    }

    /**
     * Stops at the first reason in list order; with no hooks, or every hook failing or returning
     * null, removal is allowed.
     */
    override suspend fun blocksRemoval(): String? =
        hooks.firstNotNullOfOrNull { runCatching { it.blocksRemoval() }.getOrNull() }
}
