package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.model.MeetingId

/**
 * The user-visible review entry for one AI egress.
 */
data class EgressTag(
    val meetingId: MeetingId?,
    val title: String,
    val skillId: String,
    val contextChars: Long? = null,
    val memoryChars: Long? = null,
    val files: Int? = null,
    val trigger: AiTrigger? = null,
    val setting: String? = null,
    /** Review provenance; defaults to "meeting:<id>" when there is a meeting. */
    val source: String? = meetingId?.let { "meeting:${it.value}" },
)
