package com.dralevo.aparte.core.stt.mac

/** Works with Swift's opaque engine handles; production delegates directly to JNI. */
interface SpeechBridge {
  /**
   * Positive on success; otherwise error() gives the reason.
   */
  fun open(directory: String, cpuOnly: Boolean): Int

  fun error(): String

  /**
   * Null means failure; read error() for the reason.
   */
  fun transcribe(handle: Int, samples: FloatArray): String?

  fun close(handle: Int)
}
