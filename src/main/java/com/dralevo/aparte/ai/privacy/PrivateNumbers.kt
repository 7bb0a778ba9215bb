package com.dralevo.aparte.ai.privacy

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Per-request flag carrying "is the Numbers category on for this request".
 *
 * It rides along in the coroutine context: callers wrap their work in [within], and code
 * running below reads it through [active].
 */
class PrivateNumbers private constructor(on: Boolean) : AbstractCoroutineContextElement(Key) {
    /**
     * A coroutine can resume on another thread, so a write from mark must be visible to later
     * reads.
     */
    @Volatile
    var on: Boolean = on
        private set

    /** Only ever turns the flag on, never off. */
    fun mark(value: Boolean) {
        // This is one-way. Once any step marks the request, a later false cannot clear it.
        if (value) on = true
    }

    companion object Key : CoroutineContext.Key<PrivateNumbers> {
        /** Whether Numbers is on for the request running here. `false` outside one. */
        suspend fun active(): Boolean = currentCoroutineContext()[Key]?.on ?: false

        /** Turn Numbers on for the running request when [value] is true; does nothing outside one. */
        suspend fun mark(value: Boolean) {
            currentCoroutineContext()[Key]?.mark(value)
        }

        /** Run [block] with Numbers marked [on], opening a context of its own when called outside one. */
        suspend fun <T> within(on: Boolean, block: suspend () -> T): T {
            val existing = currentCoroutineContext()[Key]
            return if (existing != null) {
                // A nested call reuses the outer element, so its mark outlives block and a false
                // here keeps an earlier true.
                existing.mark(on)
                block()
            } else {
                withContext(PrivateNumbers(on)) { block() }
            }
        }
    }
}
