package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.WallClock

/** Adapts the injectable wall clock to a function returning epoch milliseconds. */
internal fun wallClockEpochMillis(clock: WallClock): () -> Long = clock::epochMillis
