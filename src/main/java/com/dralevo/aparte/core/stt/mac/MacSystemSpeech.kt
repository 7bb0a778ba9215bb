/*
 * Reports and installs Apple's per-locale speech models by mapping the bridge's integer status
 * codes to enum values and polling an install job until it completes. An exception or an unknown
 * code counts as unavailable.
 */
package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.stt.SystemSpeech
import com.dralevo.aparte.core.stt.SystemSpeechFailure
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import kotlinx.coroutines.delay

/**
 * Manages Apple's on-device speech models from the installed Mac.
 */
class MacSystemSpeech(
  private val bridge: AppleSpeechBridge = NativeAppleSpeechBridge,
  private val pollMs: Long = 250L,
) : SystemSpeech {
  /** Probed once with [PROBE]. */
  override val available: Boolean by lazy { status(PROBE) != SystemSpeechStatus.UNAVAILABLE }

  override fun status(locale: String): SystemSpeechStatus =
    when (runCatching { bridge.status(locale) }.getOrDefault(0)) {
      1 -> SystemSpeechStatus.UNSUPPORTED
      2 -> SystemSpeechStatus.NOT_INSTALLED
      3 -> SystemSpeechStatus.INSTALLED
      else -> SystemSpeechStatus.UNAVAILABLE
    }

  override suspend fun install(locale: String, progress: (Float) -> Unit) {
    val job = bridge.install(locale)
    // A non-positive job id means the install never started, and the bridge's last error becomes
    // the failure message.
    if (job <= 0) throw SystemSpeechFailure(bridge.error())
    while (true) {
      val fraction = bridge.installProgress(job)
      // Negative progress signals failure; other values are clamped before reporting.
      if (fraction < 0) throw SystemSpeechFailure(bridge.error())
      progress(fraction.toFloat().coerceIn(0f, 1f))
      // Reaching 1 ends polling, so 1.2 reports 1.0 and stops.
      if (fraction >= 1) break
      delay(pollMs)
    }
  }

  private companion object {
    const val PROBE = "en-US"
  }
}
