package com.dralevo.aparte.core.common

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Derivações de tempo de uma reunião, todas puras.
 *
 * Receber o [TimeZone] de fora mantém tudo testável sem depender do fuso da
 * máquina que roda o teste.
 */
object MeetingTime {
    private const val MINUTE_MS = 60_000L

    /** Tamanho máximo de um título de reunião. */
    const val MAX_TITLE = 120

    /** Data e hora locais do instante, no calendário do fuso dado. */
    fun local(epochMs: Long, timeZone: TimeZone): LocalDateTime =
        Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone)

    /** Título gerado automaticamente para reuniões que o usuário não nomeia. */
    fun defaultTitle(epochMs: Long, format: TimeFormat): String =
        localized("Reunião das ${format.clock(epochMs)}", "Meeting at ${format.clock(epochMs)}")

    /**
     * O título a exibir: o escolhido pelo usuário, ou o gerado a partir da hora de início
     * quando [stored] é nulo ou vazio.
     */
    fun title(stored: String?, startedAtEpochMs: Long, format: TimeFormat): String =
        stored?.takeIf { it.isNotBlank() } ?: defaultTitle(startedAtEpochMs, format)

    /**
     * Reduz o texto digitado a um título gravável.
     *
     * Limitado e sem espaços nas pontas. Devolve null para texto vazio ou igual ao
     * padrão.
     */
    fun chosen(text: String?, default: String): String? {
        // Trimmed again because cutting at MAX_TITLE can leave trailing spaces.
        val clean = text?.trim()?.take(MAX_TITLE)?.trim()
        // Null for a title equal to the default keeps it unstored, so title() regenerates it from
        // the start time.
        return clean?.takeIf { it.isNotEmpty() && it != default }
    }

    /** Duração legível: "47 min", "2 h" ou "2 h 15 min". */
    fun duration(ms: Long): String {
        // Integer division floors, so 59_999 ms and negative values show "< 1 min".
        val totalMin = ms / MINUTE_MS
        return when {
            totalMin < 1 -> "< 1 min"
            totalMin < 60 -> "$totalMin min"
            totalMin % 60L == 0L -> "${totalMin / 60} h"
            else -> "${totalMin / 60} h ${(totalMin % 60).toInt().two()} min"
        }
    }

    /**
     * Tempo transcorrido no cronômetro de gravação.
     *
     * Difere de [duration] por mostrar segundos; passando de uma hora, inclui as
     * horas ("1:15:03").
     */
    fun elapsed(ms: Long): String {
        // Negative values clamp to zero. 3_903_000 ms is 3903 s, which gives "1:05:03". Hours are
        // not padded.
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600 / 60).toInt()
        val s = (total % 60).toInt()
        return if (h > 0) "$h:${m.two()}:${s.two()}" else "${m.two()}:${s.two()}"
    }

    /**
     * Pads to two digits. Wider values pass through unchanged.
     */
    private fun Int.two(): String = toString().padStart(2, '0')
}
