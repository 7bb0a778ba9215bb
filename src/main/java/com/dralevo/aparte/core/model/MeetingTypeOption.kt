/*
 * A selectable meeting type; description defaults to empty and interview to false.
 */
package com.dralevo.aparte.core.model

data class MeetingTypeOption(
    val id: String,
    val name: String,
    val description: String = "",
    val interview: Boolean = false,
)
