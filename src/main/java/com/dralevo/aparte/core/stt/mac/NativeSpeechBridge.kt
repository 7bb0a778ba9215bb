/*
 * Forwards engine calls to the JNI declarations. Only open loads the native library, so the other
 * calls rely on an earlier open, and a null error message becomes an empty string.
 */
package com.dralevo.aparte.core.stt.mac

import com.dralevo.aparte.core.common.NativeLibrary

/** Loads the native library before crossing into the Swift bridge. */
object NativeSpeechBridge : SpeechBridge {
  override fun open(directory: String, cpuOnly: Boolean): Int {
    NativeLibrary.load()
    return MacSpeechNative.open(directory, cpuOnly)
  }

  override fun error(): String = MacSpeechNative.error().orEmpty()

  override fun transcribe(handle: Int, samples: FloatArray): String? =
    MacSpeechNative.transcribe(handle, samples)

  override fun close(handle: Int) = MacSpeechNative.close(handle)
}
