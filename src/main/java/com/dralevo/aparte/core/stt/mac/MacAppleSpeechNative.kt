/*
 * Declares the JNI entry points for Apple's on-device speech models: integer status and install
 * job codes, progress polling, and handle-based transcription with confidence and close.
 */
package com.dralevo.aparte.core.stt.mac

/** JNI surface of the Apple on-device speech-model bridge. */
object MacAppleSpeechNative {
  @JvmStatic external fun status(locale: String): Int
  @JvmStatic external fun install(locale: String): Int
  @JvmStatic external fun installProgress(job: Int): Double
  @JvmStatic external fun open(locale: String): Int
  @JvmStatic external fun transcribe(handle: Int, samples: FloatArray): String?
  @JvmStatic external fun confidence(handle: Int): Double
  @JvmStatic external fun close(handle: Int)
}
