/*
 * Says whether the transcript layout should open or close.
 */
package com.dralevo.aparte.app.desktop

internal enum class TranscriptChange { OPEN, CLOSE }
