@file:JvmName("MeetingTypeKt")

package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.model.MeetingTypeOption

/**
 * One option per type, in types() order; version, context and skills are dropped.
 */
fun MeetingTypeSource.options(): List<MeetingTypeOption> =
    types().map { MeetingTypeOption(it.id, it.name, it.description, it.interview) }
