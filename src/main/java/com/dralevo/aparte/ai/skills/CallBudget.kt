package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.WallClock

/**
 * Limita chamadas: intervalo mínimo [intervalMs] entre elas e teto [limit] no total.
 * Relógio injetável.
 */
class CallBudget(
    private val intervalMs: Long,
    val limit: Int,
    private val clock: WallClock,
) {

    private var lastAt: Long? = null

    var used: Int = 0
        private set

    /** Pode chamar agora? Registra o instante. Falso nunca espera: pula. */
    fun tryTake(): Boolean {
        if (used >= limit) return false
        val now = clock.epochMillis()
        val last = lastAt
        // A refusal leaves lastAt alone, so the interval counts from the last accepted call. With
        // interval 1000: taken at 0, refused at 500, allowed at 1000.
        if (last != null && now - last < intervalMs) return false
        lastAt = now
        used++
        return true
    }
}
