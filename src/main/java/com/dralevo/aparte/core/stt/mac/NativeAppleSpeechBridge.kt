/*
 * Implements the Apple speech bridge by forwarding each call to the JNI declarations. Status
 * returns 0, which maps to unavailable, without loading anything when the native library is not
 * available. Install and open load the library first, while progress, transcribe, confidence and
 * close call straight through.
 */
package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.common.NativeLibrary

object NativeAppleSpeechBridge : AppleSpeechBridge {
  override fun status(locale: String): Int =
    if (NativeLibrary.available) MacAppleSpeechNative.status(locale) else 0

  override fun install(locale: String): Int {
    NativeLibrary.load()
    return MacAppleSpeechNative.install(locale)
  }

  override fun installProgress(job: Int): Double = MacAppleSpeechNative.installProgress(job)

  override fun open(locale: String): Int {
    NativeLibrary.load()
    return MacAppleSpeechNative.open(locale)
  }

  override fun error(): String = MacSpeechNative.error().orEmpty()

  override fun transcribe(handle: Int, samples: FloatArray): String? =
    MacAppleSpeechNative.transcribe(handle, samples)

  override fun confidence(handle: Int): Double = MacAppleSpeechNative.confidence(handle)

  override fun close(handle: Int) = MacAppleSpeechNative.close(handle)
}
