/*
 * Pairs a note id with a request value, both non-null Longs.
 */
package com.dralevo.aparte.feature.meeting

data class NoteHighlight(val noteId: Long, val request: Long)
