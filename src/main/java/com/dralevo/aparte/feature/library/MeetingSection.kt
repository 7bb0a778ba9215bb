package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting

/** A titled run of meetings under one of [MeetingSections]' date headers. */
public data class MeetingSection(val title: String, val meetings: List<Meeting>)
