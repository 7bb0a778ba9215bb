/*
 * Immutable data record for one line, compared by all of its fields.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.SourceKind

data class FloatingLine(
    val key: String,
    val speaker: String,
    val channel: SourceKind,
    val colorIndex: Int?,
    val text: String,
    val tail: String,
    val final: Boolean,
)
