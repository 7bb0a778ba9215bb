/*
 * Adapts a WallClock to a () -> Long, reading epochMillis on every call.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock

internal class PresenterClockEpochMillis(private val receiver: WallClock) : () -> Long {
    override fun invoke(): Long = receiver.epochMillis()
}
