/*
 * One command plus its arguments; arg() returns blank values as null.
 */
package com.dralevo.aparte.ai.skills

data class AppCommandCall(
    val command: AppCommand,
    val args: Map<String, String> = emptyMap(),
) {
    fun arg(name: String): String? = args[name]?.trim()?.takeIf { it.isNotEmpty() }
}
