/*
 * Supplies the texts of the live insights settings section, each given to localized as a
 * Portuguese and an English version. Labels are getters, so localized runs again on every read
 * rather than once when the object is first used; the functions format the insight mode,
 * intervals, call limits and an hourly token estimate.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.core.common.localized

object InsightsStrings {
    val TITLE: String get() = localized("Insights ao vivo", "Live Insights")
    val MODE: String get() = localized("Modo", "Mode")
    val MODEL: String get() = localized("Modelo dos insights", "Insights model")
    val INTERVAL: String get() = localized("Intervalo mínimo", "Minimum interval")
    val LIMIT: String get() = localized("Limite por reunião", "Limit per meeting")
    val NO_PROVIDER: String
        get() = localized(
            "Conecte um provedor de IA para usar os insights ao vivo.",
            "Connect an AI provider to use live insights.",
        )

    val INTRO: String
        get() = localized(
            "Durante a reunião, um insight traz a resposta a uma pergunta, o contexto que você pode " +
                "precisar ou um ponto que vale levantar, a partir dos últimos 5 minutos. O cartão " +
                "separa o que foi dito na reunião, com as citações, do que vem do conhecimento do " +
                "modelo. Prefira um modelo rápido.",
            "During the meeting, an insight brings the answer to a question, context you may need " +
                "or a point worth raising, from the last 5 minutes. The card keeps what was said in " +
                "the meeting, with citations, apart from what comes from the model's knowledge. A " +
                "fast model works best.",
        )

    val AUTOMATIC_DETAIL: String
        get() = localized(
            "No modo automático, o app envia os últimos 5 minutos da reunião ao provedor, sem " +
                "clique, quando alguém da reunião faz uma pergunta, respeitando o intervalo e o " +
                "limite. Pause pela barra flutuante.",
            "In automatic mode, the app sends the last 5 minutes of the meeting to the provider, " +
                "without a click, when someone in the meeting asks a question, within the interval " +
                "and the limit. Pause it from the floating bar.",
        )

    /**
     * The when covers every InsightMode value without an else branch, so adding a mode makes this
     * fail to compile until it gets a label.
     */
    fun mode(mode: InsightMode): String = when (mode) {
        InsightMode.OFF -> localized("Desligado", "Off")
        InsightMode.ON_DEMAND -> localized("Sob demanda", "On demand")
        InsightMode.AUTOMATIC -> localized("Automático", "Automatic")
    }

    /**
     * Integer division drops leftover seconds: 59 gives "59 s", 60 gives "1 min", and 90 also
     * gives "1 min".
     */
    fun seconds(value: Int): String =
        if (value < 60) "$value s" else localized("${value / 60} min", "${value / 60} min")

    fun calls(value: Int): String = localized("$value chamadas", "$value calls")

    fun hourTokens(tokens: Int): String {
        // Adding 500 before dividing rounds to the nearest thousand: 1499 gives 1 and 1500 gives
        // 2.
        val thousands = (tokens + 500) / 1000
        // Below 1000 the exact count is shown, so 999 reads "999 tokens" instead of rounding up to
        // a thousand.
        val amount = if (tokens >= 1000) {
            localized("$thousands mil tokens", "${thousands}K tokens")
        } else {
            "$tokens tokens"
        }
        return localized(
            "Uma hora de reunião ≈ $amount de entrada, no máximo, pela média das reuniões que " +
                "você já gravou.",
            "One hour of meeting ≈ $amount of input at most, based on the average of the " +
                "meetings you've recorded.",
        )
    }
}
