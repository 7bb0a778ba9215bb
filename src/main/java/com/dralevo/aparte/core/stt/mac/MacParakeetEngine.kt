/*
 * Opens a native transcription handle on the model directory, preferring the accelerated path and
 * reopening CPU-only when that open fails, then turns sample buffers into parsed transcripts
 * through the bridge. Handle, fallback reason and the proven flag are shared state, so transcribe
 * and close are synchronized. A null result gets one CPU retry only while nothing has yet
 * succeeded and the engine is not already on CPU.
 */
package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.stt.Transcript
import com.dralevo.aparte.core.stt.TranscriptionEngine
import java.io.File

/**
 * Runs Parakeet on the Neural Engine through FluidAudio, falling back to the CPU
 * when the Neural Engine cannot be used.
 */
class MacParakeetEngine(
  private val directory: File,
  private val bridge: SpeechBridge = NativeSpeechBridge,
) : TranscriptionEngine {
  private var handle: Int
  private var proven = false
  var fallback: String? = null
    private set

  init {
    val opened = bridge.open(directory.path, cpuOnly = false)
    if (opened > 0) {
      handle = opened
    } else {
      fallback = bridge.error()
      handle = open(cpuOnly = true)
    }
  }

  override val details: Map<String, String>
    get() = buildMap {
      put("engine", "fluidaudio")
      put("units", if (fallback == null) "ane" else "cpu")
      fallback?.let { put("fallback", it) }
    }

  @Synchronized
  override fun transcribe(samples: FloatArray): Transcript {
    if (samples.isEmpty()) return Transcript("", emptyList())
    check(handle > 0) { "engine closed" }
    val raw =
      (bridge.transcribe(handle, samples) ?: retryOnCpu(samples)).also { proven = true }

    // Duration assumes 16 kHz input: 32,000 samples give 2.0 seconds.
    return FluidTranscript.parse(raw, samples.size.toFloat() / SAMPLE_RATE)
  }

  @Synchronized
  override fun close() {
    if (handle > 0) bridge.close(handle)
    handle = 0
  }

  /** Keeps one bad clip from sending transcription to a slower capability tier. */
  private fun retryOnCpu(samples: FloatArray): String {
    val failure = bridge.error()
    return if (proven || fallback != null) throw SpeechEngineFailure(failure)
    else {
      bridge.close(handle)
      // Zeroing first means a throwing CPU open leaves the engine reporting closed rather than
      // holding a released handle.
      handle = 0
      fallback = failure
      handle = open(cpuOnly = true)
      bridge.transcribe(handle, samples) ?: throw SpeechEngineFailure(bridge.error())
    }
  }

  private fun open(cpuOnly: Boolean): Int =
    bridge.open(directory.path, cpuOnly).takeIf { it > 0 }
      ?: throw SpeechEngineFailure(bridge.error())

  private companion object {
    const val SAMPLE_RATE = 16_000
  }
}
