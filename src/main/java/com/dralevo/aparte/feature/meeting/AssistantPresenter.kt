package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingStatus

/**
 * Only these two statuses count as ended. Every other status counts as still open.
 */
internal val ENDED = setOf(MeetingStatus.DONE, MeetingStatus.INTERRUPTED)
