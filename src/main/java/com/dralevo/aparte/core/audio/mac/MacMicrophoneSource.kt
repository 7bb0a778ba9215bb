package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.flow.Flow

/**
 * The local microphone over the native library, on the device with the given uid. A null uid is
 * passed on as an empty one.
 */
class MacMicrophoneSource(private val uid: String?) : AudioSource {
  override val kind = SourceKind.MICROPHONE

  /**
   * Each collection calls micOpen again with its own handle, closed when that collection ends. No
   * periodic check is passed.
   */
  override fun frames(): Flow<AudioFrame> =
    captureFrames(kind, open = { MacAudioNative.micOpen(uid.orEmpty()) })
}
