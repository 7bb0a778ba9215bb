package com.dralevo.aparte.core.audio.mac

/**
 * Both clocks are read per call, so results carry the jitter between those reads.
 */
object HostClock {
    /**
     * Map a host-clock instant onto System.nanoTime(). The offset between the
     * two clocks is taken anew on each call.
     */
    fun toJvmNanos(hostNanos: Long): Long =
        hostNanos - (MacAudioNative.hostNanos() - System.nanoTime())
}
