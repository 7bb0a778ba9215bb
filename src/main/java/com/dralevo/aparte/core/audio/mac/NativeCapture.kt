package com.dralevo.aparte.core.audio.mac

/**
 * The slice of the native library that [captureFrames]'s loop needs, so that a test can stand the
 * library off.
 */
interface NativeCapture {
  fun load()

  fun rate(handle: Int): Double

  /**
   * Returns samples written, zero for none yet, negative once capture has stopped. stamp[0] gets a
   * host timestamp, or zero.
   */
  fun read(handle: Int, buffer: FloatArray, stamp: LongArray): Int

  fun dropped(handle: Int): Long

  fun close(handle: Int)

  fun jvmNanos(hostNanos: Long): Long
}
