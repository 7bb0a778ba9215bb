/*
 * Adapts a WallClock to a () -> Long, behaving exactly like PresenterClockEpochMillis.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock

internal class PresenterClockEpochMillisAlt(private val receiver: WallClock) : () -> Long {
    override fun invoke(): Long = receiver.epochMillis()
}
