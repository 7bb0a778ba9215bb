/*
 * Supplies the spoken replies of the settings command: fixed prompts and refusals as getters, and
 * messages that quote a setting's title or a value as functions. Every text is written in
 * Portuguese and passes its English form to localized. Because each text is a getter or a function
 * body, localized runs again on every read rather than once when the object loads.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

// The confirmations the settings command speaks.
internal object SettingStrings {
    val MISSING_SETTING get() = "Faltou dizer qual ajuste mudar.".localized("Which setting should I change?")
    val MISSING_VALUE get() = "Faltou dizer para qual valor mudar.".localized("Which value should I change it to?")
    val NO_MODELS get() = "Nenhum provedor de IA está conectado.".localized("No AI provider is connected.")
    val WHICH_MODEL get() = "Encontrei mais de um modelo. Qual deles?".localized("I found more than one model. Which one?")
    val APPLE_OFF get() = "A transcrição da Apple não está disponível neste Mac.".localized(
        "Apple transcription isn't available on this Mac.",
    )
    val RECORDING get() = "O motor de transcrição não muda durante uma gravação.".localized(
        "The transcription engine can't change during a recording.",
    )

    /**
     * The command cannot make this change itself, so the reply points the user to the system
     * setting instead.
     */
    val APP_LANGUAGE get() = "O idioma do app segue o do Mac. Mude em Ajustes do Sistema › Geral › Idioma e Região e abra o Aparte de novo.".localized(
        "The app language follows the Mac's. Change it in System Settings › General › Language & Region and reopen Aparte.",
    )

    /**
     * The rejected name is quoted back as given, so unknown("theme") puts “theme” inside the
     * reply.
     */
    fun unknown(value: String) = "O chat não muda “$value”. Abra os Ajustes para mudar esse.".localized(
        "The chat doesn't change “$value”. Open Settings to change that one.",
    )

    fun unknownValue(setting: ChatSetting, value: String) =
        "Não sei pôr ${setting.title} em “$value”.".localized(
            "I can't set ${setting.title} to “$value”.",
        )

    fun noModel(query: String) = "Não encontrei o modelo “$query”.".localized(
        "I didn't find the model “$query”.",
    )

    /**
     * The value is taken as text and shown in quotes exactly as passed, which is also true of
     * already below.
     */
    fun changed(setting: ChatSetting, value: String) =
        "Mudei ${setting.title} para “$value”.".localized(
            "I changed ${setting.title} to “$value”.",
        )

    fun already(setting: ChatSetting, value: String) =
        "Nada mudou: ${setting.title} já é “$value”.".localized(
            "Nothing changed: ${setting.title} is already “$value”.",
        )

    fun switched(setting: ChatSetting, on: Boolean) = if (on) {
        "Liguei ${setting.title}.".localized("I turned on ${setting.title}.")
    } else {
        "Desliguei ${setting.title}.".localized("I turned off ${setting.title}.")
    }

    /**
     * Uses the same on/off split for the reply given when nothing changed.
     */
    fun alreadySwitched(setting: ChatSetting, on: Boolean) = if (on) {
        "Nada mudou: ${setting.title} já está ligado.".localized(
            "Nothing changed: ${setting.title} is already on.",
        )
    } else {
        "Nada mudou: ${setting.title} já está desligado.".localized(
            "Nothing changed: ${setting.title} is already off.",
        )
    }
}
