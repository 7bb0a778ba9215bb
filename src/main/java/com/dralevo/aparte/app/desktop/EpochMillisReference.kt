package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock

// Bound reference to the wall clock's current time in epoch milliseconds.
internal class EpochMillisReference(private val receiver: WallClock) : () -> Long {
    /**
     * Reads the clock on every call; the time is never cached.
     */
    override fun invoke() = receiver.epochMillis()
}
