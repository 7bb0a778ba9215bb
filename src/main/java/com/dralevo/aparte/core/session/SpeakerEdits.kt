package com.dralevo.aparte.core.session

/**
 * The speaker operations beyond [TranscriptEdits]'s text ones — the edits that are about
 * *who said* what rather than *what was said*.
 */
interface SpeakerEdits : TranscriptEdits {
  /** Names speaker [ordinal], or clears the name when [name] is null. Does nothing by default. */
  suspend fun nameSpeaker(ordinal: Int, name: String?) {}

  /** Merges speaker [from] into speaker [into]. */
  suspend fun mergeSpeakers(from: Int, into: Int)

  /** Moves the given sentences to speaker [to]. */
  suspend fun moveSentences(segmentIds: List<Long>, to: Int?)

  /** Marks speaker [ordinal]'s naming as a mistake the user refused. Does nothing by default. */
  suspend fun rejectVoice(ordinal: Int) {}
}
