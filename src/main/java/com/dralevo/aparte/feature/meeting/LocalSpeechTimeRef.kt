package com.dralevo.aparte.feature.meeting

/** Formats a speech time with [MeetingStrings.time]. */
internal fun localSpeechTimeRef(receiver: MeetingStrings): (Long) -> String = receiver::time
