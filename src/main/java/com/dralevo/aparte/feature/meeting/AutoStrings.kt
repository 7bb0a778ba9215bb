/*
 * Builds the localized text for the automatic agents' toggle from an AutoStatus: state gives one
 * sentence per phase, action picks resume or pause, and label joins them as state then offer. Each
 * string has a Portuguese and an English form, chosen by localized.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.localized

/** Strings for the automatic agents — what they are, what they're doing. */
object AutoStrings {
    /**
     * The when has no else branch, so a new AutoPhase will not compile until it gets a sentence
     * here.
     */
    fun state(status: AutoStatus): String = when (status.phase) {
        // With calls 2 and max 5 this reads "listening, 2 of 5 calls".
        AutoPhase.LISTENING ->
            localized(
                "Assistentes automáticos ouvindo, ${status.calls} de ${status.max} chamadas",
                "Automatic assistants listening, ${status.calls} of ${status.max} calls",
            )

        AutoPhase.ROUTING ->
            localized(
                "Assistentes automáticos vendo se a frase é um pedido",
                "Automatic assistants checking whether the sentence is a request",
            )

        // With no agent set, orEmpty leaves "Calling …".
        AutoPhase.CALLING ->
            localized("Chamando ${status.agent.orEmpty()}…", "Calling ${status.agent.orEmpty()}…")

        AutoPhase.WAITING ->
            localized(
                "Assistentes automáticos aguardando o intervalo, ${status.calls} de ${status.max} chamadas",
                "Automatic assistants waiting for the interval, ${status.calls} of ${status.max} calls",
            )

        AutoPhase.LIMIT ->
            localized(
                "Assistentes automáticos no limite de chamadas desta reunião",
                "Automatic assistants reached this meeting's call limit",
            )

        AutoPhase.PAUSED ->
            localized("Assistentes automáticos pausados", "Automatic assistants paused")
    }

    /** The toggle's offer — what the control does, not what's happening. */
    val PAUSE: String
        get() = localized("Pausar os assistentes automáticos", "Pause the automatic assistants")

    val RESUME: String
        get() = localized("Retomar os assistentes automáticos", "Resume the automatic assistants")

    /**
     * Only the PAUSED phase gives RESUME; every other phase gives PAUSE.
     */
    fun action(status: AutoStatus): String = if (status.paused) RESUME else PAUSE

    /** What the toggle names: the state, then the offer. */
    fun label(status: AutoStatus): String = "${state(status)}. ${action(status)}"
}
