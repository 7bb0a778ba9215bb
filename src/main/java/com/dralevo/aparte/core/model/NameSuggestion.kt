/*
 * A proposed name with an optional model string, a list of integer evidence and optional memory.
 */
package com.dralevo.aparte.core.model

data class NameSuggestion(
    val name: String,
    val model: String?,
    val evidence: List<Int>,
    val memory: String? = null,
)
