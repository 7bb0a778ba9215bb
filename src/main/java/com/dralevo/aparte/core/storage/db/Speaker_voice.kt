/*
 * One speaker_voice row, the default result type of SpeakerVoiceQueries.byId.
 */
package com.dralevo.aparte.core.storage.db

public data class Speaker_voice(
  public val speaker_id: Long,
  public val vector: ByteArray,
  public val speech_ms: Long,
  public val created_at: Long,
)
