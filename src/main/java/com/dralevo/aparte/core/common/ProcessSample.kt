package com.dralevo.aparte.core.common

/** Leitura viva de memoria e CPU do processo. */
data class ProcessSample(
    val footprintBytes: Long?,
    val peakFootprintBytes: Long?,
    val cpuNanos: Long?,
    val heapUsedBytes: Long,
    val heapMaxBytes: Long,
)
