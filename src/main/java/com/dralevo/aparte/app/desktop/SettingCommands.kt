package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppChoice
import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandMatch
import com.dralevo.aparte.ai.skills.AppCommandResult
import com.dralevo.aparte.ai.skills.Matched
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind
import com.dralevo.aparte.core.session.MeetingLanguages
import com.dralevo.aparte.core.session.TranscriptionStrings

/**
 * The desktop settings the assistant can change by command. Ambiguity and invalid values come back
 * as a result, so the model never has to guess.
 */
internal class SettingCommands(private val settings: ChatSettings) {

    fun run(call: AppCommandCall): AppCommandResult {
        val name = call.arg("setting")
            ?: return AppCommandResult.Failed(SettingStrings.MISSING_SETTING)
        val setting = ChatSetting.of(name)
            ?: return AppCommandResult.Failed(SettingStrings.unknown(name))
        // When the value is absent, a switch flips. Model, engine and language fail with
        // MISSING_VALUE instead, though model accepts "id" in its place.
        val value = call.arg("value")
        return when (setting) {
            ChatSetting.DEFAULT_MODEL -> model(call, value)
            ChatSetting.TRANSCRIPTION_ENGINE -> engine(value)
            ChatSetting.TRANSCRIPTION_LANGUAGE -> language(value)
            ChatSetting.APP_LANGUAGE ->
                // The app language is never changed by command.
                AppCommandResult.Failed(SettingStrings.APP_LANGUAGE)
            ChatSetting.FLOATING_BAR ->
                switchSetting(setting, value, { settings.floatingBar }, { settings.floatingBar = it })
            ChatSetting.WRAP_UP ->
                switchSetting(setting, value, { settings.wrapUp }, { settings.wrapUp = it })
            ChatSetting.MEMORY ->
                switchSetting(setting, value, { settings.memory }, { settings.memory = it })
            ChatSetting.LEARN_FROM_USE ->
                switchSetting(setting, value, { settings.learning }, { settings.learning = it })
        }
    }

    /**
     * Picks a model by the id, then by the exact model id, then by a name or label matched through
     * [AppCommandMatch]. A value that fits several models comes back as a choice, every option
     * carrying its exact id on a copy of the original call. The catalogue is [ChatSettings.models].
     */
    private fun model(call: AppCommandCall, value: String?): AppCommandResult {
        val models = settings.models
        if (models.isEmpty()) return AppCommandResult.Failed(SettingStrings.NO_MODELS)

        // An "id" argument takes precedence over the value. Each option of a Choose result adds
        // "id" to a copy of the call, so running the chosen command resolves here and skips
        // matching.
        val picked = call.arg("id")?.let(ModelChoice::parse)
        val model = if (picked != null) {
            models.firstOrNull { it.choice == picked }
                ?: return AppCommandResult.Failed(SettingStrings.noModel(picked.modelId))
        } else if (value == null) {
            return AppCommandResult.Failed(SettingStrings.MISSING_VALUE)
        } else {
            // A single exact model id wins before any looser match.
            val exact = models.filter { it.choice.modelId.equals(value, ignoreCase = true) }
            // An exact id counts only when exactly one model has it, ignoring case. Two such
            // models fall through to the name and label match instead.
            when (val found = exact.singleOrNull()?.let { Matched.One(it) } ?: match(value, models)) {
                is Matched.One -> found.item
                Matched.None -> return AppCommandResult.Failed(SettingStrings.noModel(value))
                is Matched.Many -> return AppCommandResult.Choose(
                    question = SettingStrings.WHICH_MODEL,
                    options = found.items.take(MAX_CHOICES).map { option ->
                        AppChoice(
                            label = option.name,
                            detail = option.group.orEmpty(),
                            call = call.copy(args = call.args + ("id" to option.choice.value)),
                        )
                    },
                )
            }
        }

        // The previous model is read before the write so that the undo can restore it.
        val previous = settings.defaultModel
        // An unchanged model is Done with no undo and no write.
        if (previous == model.choice) {
            return AppCommandResult.Done(SettingStrings.already(ChatSetting.DEFAULT_MODEL, model.name))
        }
        settings.defaultModel = model.choice
        return AppCommandResult.Done(
            label = SettingStrings.changed(ChatSetting.DEFAULT_MODEL, model.name),
            undo = undo(previous) { settings.defaultModel = it },
        )
    }

    /** Matches by name first, then by label. */
    private fun match(value: String, models: List<ModelOption>): Matched<ModelOption> {
        val byName = AppCommandMatch.pick(value, models) { it.name }
        // A name match of several models is returned as it is, even if a label would single one
        // out.
        if (byName != Matched.None) return byName
        return AppCommandMatch.pick(value, models) { it.label }
    }

    /** The engine by its stored code or by part of its displayed name. */
    private fun engine(value: String?): AppCommandResult {
        if (value == null) return AppCommandResult.Failed(SettingStrings.MISSING_VALUE)
        val wanted = AppCommandMatch.normal(value)
        // Entries are tried in order, and a value found inside several displayed names picks the
        // first of them.
        val kind = TranscriptionEngineKind.entries.firstOrNull { engine ->
            engine.code == wanted ||
                AppCommandMatch.normal(TranscriptionStrings.name(engine)).contains(wanted)
        } ?: return AppCommandResult.Failed(SettingStrings.unknownValue(ChatSetting.TRANSCRIPTION_ENGINE, value))

        val name = TranscriptionStrings.name(kind)
        val previous = settings.engine
        if (previous == kind) {
            return AppCommandResult.Done(SettingStrings.already(ChatSetting.TRANSCRIPTION_ENGINE, name))
        }
        // The Apple engine can be chosen only when it is offered.
        if (kind == TranscriptionEngineKind.APPLE && !settings.appleOffered) {
            return AppCommandResult.Failed(SettingStrings.APPLE_OFF)
        }
        // The engine is not changed while recording; this check comes after the refusals above.
        if (settings.recording) return AppCommandResult.Failed(SettingStrings.RECORDING)
        settings.engine = kind
        return AppCommandResult.Done(
            label = SettingStrings.changed(ChatSetting.TRANSCRIPTION_ENGINE, name),
            undo = undo(previous) { settings.engine = it },
        )
    }

    /**
     * The language by its code, its base code, or its name as shown in any [AppLanguage].
     */
    private fun language(value: String?): AppCommandResult {
        if (value == null) return AppCommandResult.Failed(SettingStrings.MISSING_VALUE)
        val wanted = AppCommandMatch.normal(value)
        // Codes are compared lowercased, with or without the region, so "pt" finds "pt-BR". Names
        // are compared as they appear in every app language, so a name given in any of them is
        // found.
        val hint = MeetingLanguages.options.firstOrNull { option ->
            val code = option.code.lowercase()
            code == wanted || code.substringBefore('-') == wanted ||
                AppLanguage.entries.any { language ->
                    AppCommandMatch.normal(Language.using(language) { MeetingLanguages.name(option) }) == wanted
                }
        } ?: return AppCommandResult.Failed(SettingStrings.unknownValue(ChatSetting.TRANSCRIPTION_LANGUAGE, value))

        // The name reported back follows the current app language.
        val name = MeetingLanguages.name(hint)
        val previous = settings.language
        if (previous == hint) {
            return AppCommandResult.Done(SettingStrings.already(ChatSetting.TRANSCRIPTION_LANGUAGE, name))
        }
        settings.language = hint
        return AppCommandResult.Done(
            label = SettingStrings.changed(ChatSetting.TRANSCRIPTION_LANGUAGE, name),
            undo = undo(previous) { settings.language = it },
        )
    }

    /**
     * A switch: given a value it sets there, given none it flips. Done when it is already there, so
     * a repeated instruction changes nothing and asks nothing.
     */
    private fun switchSetting(
        setting: ChatSetting,
        value: String?,
        read: () -> Boolean,
        write: (Boolean) -> Unit,
    ): AppCommandResult {
        val current = read()
        val wanted = value?.let(AppCommandMatch::normal)
        val next = when {
            // A missing value, "toggle" or "alternar" flips the current state.
            wanted == null || wanted == "toggle" || wanted == "alternar" -> !current
            wanted in ON -> true
            wanted in OFF -> false
            else -> return AppCommandResult.Failed(SettingStrings.unknownValue(setting, value))
        }
        // Nothing is written and no undo is given when the switch is already in the wanted state.
        if (next == current) return AppCommandResult.Done(SettingStrings.alreadySwitched(setting, next))
        write(next)
        // The undo writes back the state read before the change.
        return AppCommandResult.Done(
            label = SettingStrings.switched(setting, next),
            undo = undo(current, write),
        )
    }

    /** The undo writes [previous] back through [write]. */
    private fun <T> undo(previous: T, write: (T) -> Unit): suspend () -> Unit = { write(previous) }

    private companion object {
        /**
         * At most six options are offered, and any further matches are dropped.
         */
        const val MAX_CHOICES = 6

        /**
         * Each word is compared with the value after AppCommandMatch.normal. A word listed here
         * matches only in the form that function produces.
         */
        val ON = setOf(
            "on", "true", "yes", "1", "sim", "ligado", "ligar", "ligada", "liga",
            "turn on", "enable", "enabled",
        )
        val OFF = setOf(
            "off", "false", "no", "0", "nao", "desligado", "desligar", "desligada", "desliga",
            "turn off", "disable", "disabled",
        )
    }
}
