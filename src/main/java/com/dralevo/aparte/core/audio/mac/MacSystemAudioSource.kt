package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.model.SourceKind
import kotlinx.coroutines.flow.Flow

/**
 * System audio through a native tap, optionally limited to apps whose bundle id starts with
 * [bundlePrefix]. When a prefix is given, capture fails once no app in [catalog] matches it.
 */
class MacSystemAudioSource(
  private val bundlePrefix: String?,
  private val catalog: AudioCatalog = MacAudioCatalog(),
) : AudioSource {
  override val kind = SourceKind.SYSTEM

  override fun frames(): Flow<AudioFrame> =
    captureFrames(
      kind = kind,
      open = { MacAudioNative.tapOpen(bundlePrefix.orEmpty()) },
      check = {
        bundlePrefix?.let { prefix ->
          if (catalog.audioApps().none { it.bundleId.startsWith(prefix) }) {
            // APP_QUIT means a matching app was running and left. A missing match at open gives
            // SOURCE_GONE.
            throw AudioSourceException(
              AudioFailure.APP_QUIT,
              "$prefix is no longer running",
            )
          }
        }
      },
    )
}
