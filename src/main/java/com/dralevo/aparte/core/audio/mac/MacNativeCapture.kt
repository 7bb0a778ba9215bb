/*
 * Forwards each capture call unchanged to MacAudioNative, which is the default seam captureFrames
 * uses outside tests.
 */
package com.dralevo.aparte.core.audio.mac

/** The running library behind the native seam. */
object MacNativeCapture : NativeCapture {
  override fun load() {
    MacAudioNative.load()
  }

  override fun rate(handle: Int): Double = MacAudioNative.captureRate(handle)

  override fun read(handle: Int, buffer: FloatArray, stamp: LongArray): Int =
    MacAudioNative.captureRead(handle, buffer, stamp)

  override fun dropped(handle: Int): Long = MacAudioNative.captureDropped(handle)

  override fun close(handle: Int) {
    MacAudioNative.captureClose(handle)
  }

  /**
   * captureFrames calls this only for a nonzero read stamp, turning host time into the nanoTime
   * scale.
   */
  override fun jvmNanos(hostNanos: Long): Long = HostClock.toJvmNanos(hostNanos)
}
