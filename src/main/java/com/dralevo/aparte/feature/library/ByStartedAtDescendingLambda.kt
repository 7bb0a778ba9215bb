package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting

/** Newest meetings first, by start time. */
val ByStartedAtDescending: Comparator<Meeting> = compareByDescending { it.startedAtEpochMs }
