/*
 * Builds the interview-mode texts: a speaking-time line and the title, body and button of a
 * sensitive-question alert. The body fills in the topic's name through the private topic helper.
 * The helper is called with pt set to match the language of each alternative.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.localized

object InterviewStrings {
    /**
     * shares is inserted as given, so the caller must format it beforehand.
     */
    fun speaking(shares: String): String =
        localized("Tempo de fala: $shares", "Speaking time: $shares")

    val SENSITIVE_TITLE: String
        get() = localized("Esta pergunta pode tocar em um tema sensível",
            "This question may touch a sensitive subject")

    /**
     * Both language alternatives are built before localized picks one, so topic runs twice, once
     * with each pt value.
     */
    fun sensitiveBody(topic: SensitiveTopic): String =
        localized(
            "Tema: ${topic(topic, pt = true)}. Perguntas sobre isso podem ser " +
                "discriminatórias numa entrevista. O alerta é só um aviso local.",
            "Subject: ${topic(topic, pt = false)}. Questions about it may be " +
                "discriminatory in an interview. The alert is only a local hint.",
        )

    val SENSITIVE_OK: String
        get() = localized("Entendi", "OK")

    /**
     * This when has no else branch, so it compiles only while every SensitiveTopic constant has a
     * case. A new topic needs both of its names added here.
     */
    private fun topic(topic: SensitiveTopic, pt: Boolean): String = when (topic) {
        SensitiveTopic.AGE -> if (pt) "idade" else "age"
        SensitiveTopic.PREGNANCY -> if (pt) "gravidez" else "pregnancy"
        SensitiveTopic.FAMILY -> if (pt) "filhos e planos de família"
        else "children and family plans"
        SensitiveTopic.RELIGION -> if (pt) "religião" else "religion"
        SensitiveTopic.HEALTH -> if (pt) "saúde" else "health"
        SensitiveTopic.MARITAL -> if (pt) "estado civil" else "marital status"
        SensitiveTopic.ORIGIN -> if (pt) "origem, etnia ou nacionalidade"
        else "origin, ethnicity or nationality"
        SensitiveTopic.ORIENTATION -> if (pt) "orientação sexual" else "sexual orientation"
    }
}
