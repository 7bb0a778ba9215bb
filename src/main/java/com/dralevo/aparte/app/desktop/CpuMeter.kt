package com.dralevo.aparte.app.desktop

/**
 * Percentual de uso de CPU do processo entre duas leituras consecutivas.
 */
class CpuMeter {
    private var last: Pair<Long, Long>? = null

    fun percent(cpuNanos: Long?, wallNanos: Long): Int? {
        if (cpuNanos == null) return null
        val previous = last
        // The baseline is saved before the checks, so the first call returns null.
        last = cpuNanos to wallNanos
        if (previous == null || wallNanos <= previous.second) return null
        // For example, 50 ms of CPU over 200 ms wall gives 25; negatives become 0.
        return ((cpuNanos - previous.first) * 100 / (wallNanos - previous.second))
            .toInt()
            .coerceAtLeast(0)
    }
}
