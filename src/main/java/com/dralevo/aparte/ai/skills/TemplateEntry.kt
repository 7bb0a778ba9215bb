package com.dralevo.aparte.ai.skills

/** What the template picker sees of a saved template: its id, name, summary, sections and group. */
data class TemplateEntry(
    val id: String,
    val name: String,
    val summary: String?,
    val sections: List<String>,
    val group: String?,
)
