package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.stt.Transcript
import com.dralevo.aparte.core.stt.WordAssembler

/**
 * Parses the bridge's output into a [Transcript]: the text, then RS-separated token
 * records whose three US-separated fields start with the token and its start time.
 */
object FluidTranscript {
  private const val RECORD = '\u001E'
  private const val UNIT = '\u001F'

  fun parse(raw: String, durationSeconds: Float): Transcript {
    // The first field is the text. Without a separator the whole output is text and there are no
    // timings.
    val fields = raw.split(RECORD)
    val text = fields.first().trim()
    // Records without exactly three fields or with an unparseable start are dropped, so each token
    // stays paired with its start.
    val timings = fields.drop(1).mapNotNull { token ->
      val parts = token.split(UNIT)
      val start = parts.getOrNull(1)?.toFloatOrNull()
      if (parts.size == 3 && start != null) parts[0] to start else null
    }
    return Transcript(
      text,
      WordAssembler.words(timings.map { it.first }, timings.map { it.second }, durationSeconds),
    )
  }
}
