/*
 * Immutable record of one meeting's details as text. Null fields mean the value is unknown;
 * planned defaults to false and people to an empty list.
 */
package com.dralevo.aparte.ai.skills

data class MeetingFacts(
    val title: String,
    val weekday: String,
    val date: String,
    val time: String,
    val minutes: Long?,
    val type: String?,
    val group: String?,
    val context: String?,
    val prep: String?,
    val summary: String?,
    val planned: Boolean = false,
    val people: List<String> = emptyList(),
    val folderMemory: String? = null
)
