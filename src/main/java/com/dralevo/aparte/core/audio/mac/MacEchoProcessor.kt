package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.EchoProcessor

/** The echo canceller for macOS, backed by the native library at 16 kHz. */
class MacEchoProcessor : EchoProcessor {
  private val handle: Int

  init {
    MacAudioNative.load()
    // 16 kHz matches the rate captureFrames resamples to.
    handle = MacAudioNative.aecCreate(16000)
    // Throws instead of constructing, so every instance holds a positive handle.
    check(handle > 0) { "could not create the echo canceller ($handle)" }
  }

  override fun process(render: FloatArray, capture: FloatArray) {
    MacAudioNative.aecProcess(handle, render, capture)
  }

  override fun close() {
    MacAudioNative.aecDestroy(handle)
  }
}
