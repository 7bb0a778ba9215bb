/*
 * Keeps recent latency samples in a fixed ring: add copies the array, writes at next and wraps the
 * cursor, so earlier windows never change. The summary sorts only the filled prefix for p50 and
 * p95, while count and max cover every sample ever added. Start from empty(capacity).
 */
package com.dralevo.aparte.core.common

import kotlin.math.min

/**
 * Janela em anel de amostras de latencia.
 *
 * p50 e p95 saem de uma ordenacao copiada sob demanda.
 * Imutavel: cada [add] devolve uma nova janela.
 */
class SampleWindow(
    private val values: LongArray,
    private val filled: Int,
    private val next: Int,
    private val count: Long,
    private val max: Long,
) {
    fun add(ms: Long): SampleWindow {
        val copy = values.copyOf()
        copy[next] = ms
        return SampleWindow(
            values = copy,
            filled = min(filled + 1, copy.size),
            next = (next + 1) % copy.size,
            count = count + 1,
            max = maxOf(max, ms),
        )
    }

    fun summary(lastMs: Long): StageSummary {
        val sorted = values.copyOf(filled).also { it.sort() }
        return StageSummary(
            count = count,
            lastMs = lastMs,
            p50Ms = rank(sorted, 50),
            p95Ms = rank(sorted, 95),
            maxMs = max,
        )
    }

    private fun rank(sorted: LongArray, percent: Int): Long {
        // Nearest rank: with 10 samples, p95 gives (950+99)/100-1 = 9, the largest value, and p50
        // gives index 4.
        val index = ((percent * sorted.size + 99) / 100 - 1).coerceIn(0, sorted.lastIndex)
        return sorted[index]
    }

    companion object {
        /**
         * A max of Long.MIN_VALUE lets the first add replace it.
         */
        fun empty(capacity: Int) = SampleWindow(
            values = LongArray(capacity),
            filled = 0,
            next = 0,
            count = 0,
            max = Long.MIN_VALUE,
        )
    }
}
