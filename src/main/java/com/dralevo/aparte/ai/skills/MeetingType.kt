package com.dralevo.aparte.ai.skills

/**
 * skills may be null as well as empty; interview defaults to false.
 */
data class MeetingType(
    val id: String,
    val version: Int,
    val name: String,
    val description: String,
    val skills: List<String>?,
    val context: String,
    val interview: Boolean = false
)
