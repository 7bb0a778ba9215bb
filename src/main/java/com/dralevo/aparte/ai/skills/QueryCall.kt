package com.dralevo.aparte.ai.skills

/**
 * One lookup the model asked for and its arguments, exactly as written.
 */
public data class QueryCall(
    val name: String,
    val args: Map<String, String> = emptyMap(),
) {
    /** The argument, present and not blank, or nothing. */
    fun arg(key: String): String? = args[key]?.trim()?.takeIf { it.isNotBlank() }
}
