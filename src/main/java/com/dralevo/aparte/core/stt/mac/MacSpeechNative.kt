/*
 * JNI entry points for opening a model directory, optionally CPU-only, reading the last error,
 * transcribing, and closing handles.
 */
package com.dralevo.aparte.core.stt.mac

/** JNI surface of the FluidAudio bridge. */
object MacSpeechNative {
  @JvmStatic external fun open(directory: String, cpuOnly: Boolean): Int
  @JvmStatic external fun error(): String?
  @JvmStatic external fun transcribe(handle: Int, samples: FloatArray): String?
  @JvmStatic external fun close(handle: Int)
}
