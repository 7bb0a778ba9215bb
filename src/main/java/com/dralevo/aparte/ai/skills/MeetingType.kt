/*
 * Versioned meeting-type record, plus an extension that turns a source's types into option
 * entries.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.model.MeetingTypeOption

data class MeetingType(
    val id: String,
    val version: Int,
    val name: String,
    val description: String,
    val skills: List<String>?,
    val context: String,
    val interview: Boolean = false
)

/**
 * Keeps the order and count from types(); version, skills and context are not carried into the
 * options.
 */
fun MeetingTypeSource.options(): List<MeetingTypeOption> =
    types().map { MeetingTypeOption(it.id, it.name, it.description, it.interview) }
