/*
 * Holds one transcript card line: who, its text and a finality flag.
 */
package com.dralevo.aparte.app.desktop

internal data class TranscriptCardLine(
    val who: String,
    val text: String,
    val final: Boolean,
)
