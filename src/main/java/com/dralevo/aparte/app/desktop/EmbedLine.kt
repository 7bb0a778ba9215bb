/*
 * Pairs a speaker with their text, one of a meeting summary's last lines.
 */
package com.dralevo.aparte.app.desktop

data class EmbedLine(val who: String, val text: String)
