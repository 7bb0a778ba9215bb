package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioFailure

/**
 * What a failed capture open means, the native open codes read back into an [AudioFailure].
 */
object StartErrors {
  /** The named device is not attached. */
  const val DEVICE_NOT_FOUND = -72

  /** No running app matches the bundle id. */
  const val NO_MATCHING_APP = -60

  /**
   * Any other code, including zero and unlisted negatives, is reported as START_FAILED.
   */
  fun failure(code: Int): AudioFailure =
    when (code) {
      DEVICE_NOT_FOUND -> AudioFailure.DEVICE_LOST
      NO_MATCHING_APP -> AudioFailure.SOURCE_GONE
      else -> AudioFailure.START_FAILED
    }
}
