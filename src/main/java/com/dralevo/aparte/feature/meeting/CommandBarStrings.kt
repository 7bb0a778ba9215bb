/*
 * Supplies the command bar's user-facing texts, each built by passing a Portuguese and an English
 * variant to localized. Plain labels are properties with getters, so localized runs on every read
 * instead of only once when the object is created. Formatted texts are functions that insert
 * counts, remaining time or names into both variants. status builds on the phase labels, and
 * generating reuses AssistantStrings.GENERATING.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.localized

/**
 * Os textos em português/inglês da barra.
 */
internal object CommandBarStrings {
    val TITLE get() = localized("Barra do Aparte", "Aparte Bar")
    val BAR get() = localized("Barra da gravação", "Recording bar")
    val HIDE get() = localized("Esconder a barra", "Hide the Bar")
    val PAUSE get() = localized("Pausar", "Pause")
    val RESUME get() = localized("Retomar", "Resume")
    val STOP get() = localized("Parar", "Stop")
    val PREPARING get() = localized("Preparando…", "Preparing…")
    val FINALIZING get() = localized("Finalizando…", "Finishing…")
    val RECORDING get() = localized("Gravando", "Recording")
    val PAUSED get() = localized("Pausada", "Paused")

    val ASK get() = localized("Perguntar", "Ask")

    val OPTIONS get() = localized("Opções", "Options")
    val OPEN_APP get() = localized("Abrir no app", "Open in the App")
    val CLOSE_PREVIEW get() = localized("Fechar a prévia", "Close the Preview")
    val NO_PROVIDER get() =
        localized("Conecte um provedor nos Ajustes", "Connect a provider in Settings")
    val OPEN_RECORDING get() =
        localized("Abra a gravação no app para usar o assistente", "Open the recording in the app to use the assistant")
    val ASSISTANT get() = localized("Assistente", "Assistant")

    val INSIGHT get() = localized("Insight sobre os últimos 5 minutos", "Insight on the Last 5 Minutes")

    /** O estado dos insights automáticos na barra. */
    val INSIGHTS_PAUSED get() = localized("Pausados", "Paused")
    val INSIGHTS_ON get() = localized("Ligados", "On")
    val INSIGHTS_PAUSED_HELP
        get() = localized("Insights automáticos pausados. Clique para retomar.", "Automatic insights are paused. Click to resume.")
    /**
     * used and limit go into both variants unchanged, so 3 and 10 give "Automatic insights are on
     * (3 of 10 in this meeting)".
     */
    fun insightsOn(used: Int, limit: Int) = localized(
        "Insights automáticos ligados ($used de $limit nesta reunião). Clique para pausar.",
        "Automatic insights are on ($used of $limit in this meeting). Click to pause.",
    )

    /** O aviso de silêncio da barra. */
    val AUTO_STOP_TITLE get() = localized("A reunião parece ter acabado", "The meeting seems to be over")
    val STOP_NOW get() = localized("Parar agora", "Stop Now")
    val KEEP_RECORDING get() = localized("Continuar gravando", "Keep Recording")

    /**
     * Adding 999 before the integer division gives 1 ms → 1 s, 1000 ms → 1 s, 1001 ms → 2 s and 0
     * ms → 0 s.
     */
    fun autoStopIn(remainingMs: Long): String {
        // Arredonda para cima os segundos restantes.
        val segundos = (remainingMs + 999) / 1000
        return localized("A gravação para em $segundos s.", "Recording stops in $segundos s.")
    }

    /**
     * Only the GENERATING part is localized; name is shown exactly as the caller passes it.
     */
    fun generating(name: String) = "$name · ${AssistantStrings.GENERATING}"

    /** O texto do status conforme a fase da gravação. */
    fun status(phase: BarPhase, elapsed: String): String = when (phase) {
        BarPhase.PREPARING -> PREPARING
        BarPhase.FINALIZING -> FINALIZING
        // With elapsed "05:12", the English text is "Recording, 05:12".
        BarPhase.RECORDING -> "$RECORDING, $elapsed"
        BarPhase.PAUSED -> "$PAUSED, $elapsed"
    }
}
