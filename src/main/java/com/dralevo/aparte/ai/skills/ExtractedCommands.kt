/*
 * Bundles a text with AppCommandCall values and unknown strings.
 */
package com.dralevo.aparte.ai.skills

data class ExtractedCommands(val text: String, val calls: List<AppCommandCall>, val unknown: List<String>)
