package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.ProcessSample

/**
 * Process figures from the native library, plus the JVM's own view of its heap.
 */
class MacProcessProbe(
  private val native: () -> LongArray? = ::nativeStats,
  private val runtime: Runtime = Runtime.getRuntime(),
) : ProcessProbe {
  override fun sample(): ProcessSample {
    val mac = native()
    // Slots 2 and 3 are summed and scaled by 1,000: 2 and 3 give 5,000 ns. A negative slot 1
    // becomes null.
    return ProcessSample(
      footprintBytes = mac?.get(0),
      peakFootprintBytes = mac?.get(1)?.takeIf { it >= 0 },
      cpuNanos = mac?.let { (it[2] + it[3]) * 1_000 },
      heapUsedBytes = runtime.totalMemory() - runtime.freeMemory(),
      heapMaxBytes = runtime.maxMemory(),
    )
  }

  private companion object {
    fun nativeStats(): LongArray? {
      if (!MacAudioNative.available) return null
      val out = LongArray(4)
      // A non-zero status drops all native figures to null, while the heap figures are still
      // reported.
      return out.takeIf { MacAudioNative.processStats(it) == 0 }
    }
  }
}
