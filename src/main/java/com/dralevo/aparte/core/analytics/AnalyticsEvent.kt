/*
 * Defines each analytics event the app can report as an immutable value that pairs a fixed event
 * name with a property map built from typed vocabulary values. A caller constructs one subtype,
 * and a consumer then reads name, properties and, for purchase and refund, items. Optional values
 * are added with listOfNotNull(...).toMap(), so an absent value drops its key instead of being
 * sent as null. The shared companion holds the name and key strings and the NAMES, PROPERTIES and
 * VALUES lists built from them. It also has a private revenue helper that adds transaction and
 * money keys to purchase and refund events.
 */
package com.dralevo.aparte.core.analytics

/**
 * The catalogue of analytics events: event names and property keys as typed values rather than
 * raw strings. A feature reports what happened by constructing an event here, and its properties
 * are built from the vocabulary types listed in [VALUES].
 */
sealed interface AnalyticsEvent {
    /**
     * Each subtype returns one of the companion's name constants, and NAMES lists them, so a new
     * subtype needs its constant added there as well.
     */
    val name: String
    /**
     * Subtypes set this in their body, so it is built once, when the event is constructed. Because
     * it lies outside the primary constructor it takes no part in data-class equals or hashCode,
     * which stay consistent because the map comes only from constructor values.
     */
    val properties: Map<String, AnalyticsValue>

    /** Catalogue items for the e-commerce auto-events -- empty for everything else. */
    val items: List<AnalyticsItem> get() = emptyList()

    /**
     * The literal keys here and in several other events have the same text as the SCREEN, ELEMENT,
     * REASON and similar constants, so renaming a constant does not rename these keys.
     */
    data class ScreenViewed(val screen: ScreenId) : AnalyticsEvent {
        override val name = SCREEN_VIEWED
        override val properties = mapOf("screen" to screen.value)
    }

    data class ButtonClicked(
        val screen: ScreenId,
        val element: ElementId,
    ) : AnalyticsEvent {
        override val name = BUTTON_CLICKED
        override val properties = mapOf("screen" to screen.value, "element" to element.value)
    }

    /**
     * A data object, so every report is the same instance with an empty property map.
     */
    data object RecordingStarted : AnalyticsEvent {
        override val name = RECORDING_STARTED
        override val properties = emptyMap<String, AnalyticsValue>()
    }

    data class RecordingStartFailed(
        val reason: RecordingFailure,
    ) : AnalyticsEvent {
        override val name = RECORDING_START_FAILED
        override val properties = mapOf("reason" to reason.value)
    }

    data class RecordingStopped(
        val outcome: RecordingOutcome,
        val duration: DurationBucket,
    ) : AnalyticsEvent {
        override val name = RECORDING_STOPPED
        /**
         * Both values come from closed vocabularies, and the duration is a bucket rather than a
         * raw length.
         */
        override val properties = mapOf("outcome" to outcome.value, "duration" to duration.value)
    }

    data class SkillRun(
        val skill: SkillName,
        val trigger: SkillTrigger,
    ) : AnalyticsEvent {
        override val name = SKILL_RUN
        override val properties = mapOf("skill" to skill.value, "trigger" to trigger.value)
    }

    data class ModelDownloadFinished(
        val outcome: DownloadOutcome,
    ) : AnalyticsEvent {
        override val name = MODEL_DOWNLOAD_FINISHED
        /**
         * Shares the outcome key with RecordingStopped, which is why VALUES lists recording and
         * download outcomes together under that one key.
         */
        override val properties = mapOf("outcome" to outcome.value)
    }

    data class AccountConnected(
        val provider: AccountProviderName,
        val type: AccountKind?,
    ) : AnalyticsEvent {
        override val name = ACCOUNT_CONNECTED
        /**
         * listOfNotNull drops the account_type pair when type is null, so
         * AccountConnected(provider, null) yields a map with a single provider entry.
         */
        override val properties = listOfNotNull(
            "provider" to provider.value,
            type?.let { ACCOUNT_TYPE to it.value },
        ).toMap()
    }

    data class AccountConnectFailed(
        val provider: AccountProviderName,
        val error: AccountFailure,
    ) : AnalyticsEvent {
        override val name = ACCOUNT_CONNECT_FAILED
        /**
         * The error goes under account_error, the same key CalendarSyncFailed uses, with values
         * drawn from AccountFailure.
         */
        override val properties = mapOf("provider" to provider.value, ACCOUNT_ERROR to error.value)
    }

    data class AccountDisconnected(
        val provider: AccountProviderName,
    ) : AnalyticsEvent {
        override val name = ACCOUNT_DISCONNECTED
        override val properties = mapOf("provider" to provider.value)
    }

    data class CalendarSyncFailed(
        val provider: AccountProviderName,
        val error: AccountFailure,
    ) : AnalyticsEvent {
        override val name = CALENDAR_SYNC_FAILED
        override val properties = mapOf("provider" to provider.value, ACCOUNT_ERROR to error.value)
    }

    data class VoiceSaved(
        val change: VoiceChange,
    ) : AnalyticsEvent {
        override val name = VOICE_SAVED
        override val properties = mapOf(VOICE_CHANGE to change.value)
    }

    data class FormulaChecked(
        val outcome: FormulaOutcome,
    ) : AnalyticsEvent {
        override val name = FORMULA_CHECKED
        override val properties = mapOf(FORMULA_OUTCOME to outcome.value)
    }

    data class AnalyticsDeclined(
        val screen: ScreenId,
    ) : AnalyticsEvent {
        override val name = ANALYTICS_DECLINED
        override val properties = mapOf("screen" to screen.value)
    }

    data class PaywallShown(
        val source: PaywallSource,
        val access: AccessLevel,
    ) : AnalyticsEvent {
        override val name = PAYWALL_SHOWN
        override val properties = mapOf(PAYWALL_SOURCE to source.value, ACCESS to access.value)
    }

    data class PurchaseStarted(
        val plan: PlanName,
        val source: PaywallSource,
    ) : AnalyticsEvent {
        override val name = PURCHASE_STARTED
        override val properties = mapOf(PLAN to plan.value, PAYWALL_SOURCE to source.value)
    }

    data class PurchaseFinished(
        val plan: PlanName,
        val result: PurchaseEnd,
    ) : AnalyticsEvent {
        override val name = PURCHASE_FINISHED
        override val properties = mapOf(PLAN to plan.value, PURCHASE_RESULT to result.value)
    }

    data class PurchaseRestored(
        val result: RestoreEnd,
    ) : AnalyticsEvent {
        override val name = PURCHASE_RESTORED
        override val properties = mapOf(RESTORE_RESULT to result.value)
    }

    data class SubscriptionChanged(
        val change: SubscriptionChange,
        val plan: PlanName?,
    ) : AnalyticsEvent {
        override val name = SUBSCRIPTION_CHANGED
        /**
         * A null plan leaves out the plan key, while subscription_change is always present.
         */
        override val properties = listOfNotNull(
            SUBSCRIPTION_CHANGE to change.value,
            plan?.let { PLAN to it.value },
        ).toMap()
    }

    /**
     * A finished AI request: feature, provider, model name, result and, on failure, the error.
     */
    data class AiRequestFinished(
        val feature: AiFeature,
        val provider: AiProvider,
        val model: String,
        val result: AiResult,
        val error: AiError? = null,
    ) : AnalyticsEvent {
        override val name = AI_REQUEST_FINISHED

        /**
         * Four keys are always present, and ai_error appears only when error is non-null, which
         * with the default means the caller passed one. The model is wrapped as free Text rather
         * than drawn from an enum, so AI_MODEL has no entry in VALUES.
         */
        override val properties = listOfNotNull(
            AI_FEATURE to feature.value,
            AI_PROVIDER to provider.value,
            AI_MODEL to AnalyticsValue.Text(model),
            AI_RESULT to result.value,
            error?.let { AI_ERROR to it.value },
        ).toMap()

        companion object {
            /** The marker value for a custom model name. */
            const val CUSTOM_MODEL = "custom"
        }
    }

    /** Onboarding completed, with the AI provider if one was set. */
    data class OnboardingCompleted(
        val provider: AiProvider?,
    ) : AnalyticsEvent {
        override val name = ONBOARDING_COMPLETED
        /**
         * With a null provider the list is empty, so the event carries an empty map rather than an
         * ai_provider key with no value.
         */
        override val properties = listOfNotNull(provider?.let { AI_PROVIDER to it.value }).toMap()
    }

    /** An AI provider was connected. */
    data class AiProviderConnected(
        val provider: AiProvider,
    ) : AnalyticsEvent {
        override val name = AI_PROVIDER_CONNECTED
        /**
         * Uses the ai_provider key, which is separate from the provider key that account events
         * use.
         */
        override val properties = mapOf(AI_PROVIDER to provider.value)
    }

    /** A trial started, with its plan if known. */
    data class TrialStarted(
        val plan: PlanName?,
    ) : AnalyticsEvent {
        override val name = TRIAL_STARTED
        override val properties = listOfNotNull(plan?.let { PLAN to it.value }).toMap()
    }

    /** A subscription purchase with its store [transactionId]. Without [money], currency and
     *  value are left out rather than reported as 0. */
    data class Purchase(
        val plan: PlanName,
        val change: SubscriptionChange,
        val transactionId: String,
        val money: Money?,
    ) : AnalyticsEvent {
        override val name = PURCHASE

        /**
         * The two maps never share a key, so + simply joins them. With money the result holds
         * plan, subscription_change, transaction_id, currency and value; with null money it holds
         * only the first three.
         */
        override val properties = mapOf(PLAN to plan.value, SUBSCRIPTION_CHANGE to change.value) +
            revenue(transactionId, money)

        /**
         * A getter, so the list is rebuilt on each read, and with null money the item's amount is
         * null rather than zero.
         */
        override val items get() = listOf(AnalyticsItem(plan.id, money?.amount))
    }

    /** A refund of a plan, with its store transaction id. */
    data class Refund(
        val plan: PlanName,
        val transactionId: String,
        val money: Money?,
    ) : AnalyticsEvent {
        override val name = REFUND

        /**
         * Uses the same revenue keys as Purchase but has no subscription_change, so a refund with
         * money has four entries: plan, transaction_id, currency and value.
         */
        override val properties = mapOf(PLAN to plan.value) + revenue(transactionId, money)

        override val items get() = listOf(AnalyticsItem(plan.id, money?.amount))
    }

    /** A sheet was shown -- reported apart from screen views. */
    data class SheetShown(
        val screen: ScreenId,
        val element: ElementId,
    ) : AnalyticsEvent {
        override val name = SHEET_SHOWN
        /**
         * Has the same two keys as ButtonClicked, so only the event name tells a shown sheet from
         * a click.
         */
        override val properties = mapOf("screen" to screen.value, "element" to element.value)
    }

    /**
     * A preference changed. [of] maps a flag to [SettingChanged.ON]/[SettingChanged.OFF], and
     * [clean] passes a short lowercase label through and collapses anything else to
     * [SettingChanged.CUSTOM].
     */
    data class SettingChanged(
        val screen: ScreenId,
        val element: ElementId,
        val value: String,
    ) : AnalyticsEvent {
        override val name = SETTING_CHANGED

        /**
         * clean runs here at construction, so the map holds either the lowercased label or custom,
         * while the value field keeps the text the caller passed.
         */
        override val properties = mapOf(
            "screen" to screen.value,
            "element" to element.value,
            SETTING_VALUE to AnalyticsValue.Text(clean(value)),
        )

        companion object {
            const val ON = "on"
            const val OFF = "off"

            /** The placeholder anything but a plain label collapses to. */
            const val CUSTOM = "custom"
            // Upper bound on the lowercased label's length: a 40-character label passes, and a
            // 41-character one becomes CUSTOM.
            const val VALUE_LIMIT = 40
            // Used with matches, so the whole label must fit. Its first character must be a
            // lowercase letter or digit, and the rest may also be an underscore, dot or hyphen. An
            // empty string cannot match.
            private val SAFE = Regex("[a-z0-9][a-z0-9_.-]*")

            // Returns the two labels that clean always passes through unchanged, so
            // SettingChanged(screen, element, of(true)) reports on.
            fun of(flag: Boolean): String = if (flag) ON else OFF

            /** A lowercase label passes through; anything freer collapses to [CUSTOM]. */
            fun clean(value: String): String {
                // Lowercasing first lets mixed-case labels through: "Dark_Mode" becomes
                // "dark_mode" and is kept. "dark mode" fails on its space and "_x" fails on its
                // first character, so both give custom.
                val label = value.lowercase()
                return if (label.length <= VALUE_LIMIT && SAFE.matches(label)) label else CUSTOM
            }
        }
    }

    /**
     * A failure: its area and kind plus the failure's simple type name, never its message or
     * stack trace.
     */
    data class AppError(
        val area: ErrorArea,
        val kind: ErrorKind,
        val type: String? = null,
    ) : AnalyticsEvent {
        override val name = APP_ERROR

        /**
         * Only the type name is free text here, and take cuts it to TYPE_LIMIT characters, so a
         * 55-character name is sent as its first 40. A null type drops error_type altogether.
         */
        override val properties = listOfNotNull(
            ERROR_AREA to area.value,
            ERROR_KIND to kind.value,
            type?.let { ERROR_TYPE to AnalyticsValue.Text(it.take(TYPE_LIMIT)) },
        ).toMap()

        companion object {
            // Maximum length of the reported type name.
            const val TYPE_LIMIT = 40
            // Also the fallback that typeOf returns, so an exception of an anonymous class is
            // reported as unknown.
            const val UNKNOWN_TYPE = "unknown"

            /** A failure's simple class name -- `null` (an anonymous class) collapses to
             *  [UNKNOWN_TYPE]. */
            fun typeOf(error: Throwable): String = error::class.simpleName ?: UNKNOWN_TYPE

            /** A crash as an `app_error`: [ErrorArea.CRASH], [ErrorKind.UNEXPECTED] and the
             *  failure's simple type. */
            fun crash(error: Throwable): AppError = AppError(
                area = ErrorArea.CRASH,
                kind = ErrorKind.UNEXPECTED,
                type = typeOf(error),
            )
        }
    }

    /**
     * Holds the event name and property key strings. The events above and the NAMES, PROPERTIES
     * and VALUES lists below all refer to these constants.
     */
    companion object {
        const val SCREEN_VIEWED = "screen_viewed"
        const val BUTTON_CLICKED = "button_clicked"
        const val RECORDING_STARTED = "recording_started"
        const val RECORDING_START_FAILED = "recording_start_failed"
        const val RECORDING_STOPPED = "recording_stopped"
        const val SKILL_RUN = "skill_run"
        const val MODEL_DOWNLOAD_FINISHED = "model_download_finished"
        const val ACCOUNT_CONNECTED = "account_connected"
        const val ACCOUNT_CONNECT_FAILED = "account_connect_failed"
        const val ACCOUNT_DISCONNECTED = "account_disconnected"
        const val CALENDAR_SYNC_FAILED = "calendar_sync_failed"
        const val ANALYTICS_DECLINED = "analytics_declined"
        const val VOICE_SAVED = "voice_saved"
        const val FORMULA_CHECKED = "formula_checked"
        const val PAYWALL_SHOWN = "paywall_shown"
        const val PURCHASE_STARTED = "purchase_started"
        const val PURCHASE_FINISHED = "purchase_finished"
        const val PURCHASE_RESTORED = "purchase_restored"
        const val SUBSCRIPTION_CHANGED = "subscription_changed"
        const val TRIAL_STARTED = "trial_started"
        const val AI_REQUEST_FINISHED = "ai_request_finished"
        const val ONBOARDING_COMPLETED = "onboarding_completed"
        const val AI_PROVIDER_CONNECTED = "ai_provider_connected"

        /** A store purchase. */
        const val PURCHASE = "purchase"

        /** The refund of a [PURCHASE]. */
        const val REFUND = "refund"
        const val APP_ERROR = "app_error"
        const val SETTING_CHANGED = "setting_changed"
        const val SHEET_SHOWN = "sheet_shown"

        /** Property keys. */
        const val SCREEN = "screen"
        const val ELEMENT = "element"
        const val REASON = "reason"
        /**
         * Shared key, because RecordingStopped and ModelDownloadFinished both report under
         * outcome.
         */
        const val OUTCOME = "outcome"
        const val DURATION = "duration"
        const val SKILL = "skill"
        const val TRIGGER = "trigger"
        /**
         * Account events use this key and AI events use AI_PROVIDER, so the two provider
         * vocabularies stay under separate keys.
         */
        const val PROVIDER = "provider"
        const val ACCOUNT_TYPE = "account_type"
        const val ACCOUNT_ERROR = "account_error"
        const val VOICE_CHANGE = "voice_change"
        const val FORMULA_OUTCOME = "formula_outcome"
        const val PAYWALL_SOURCE = "paywall_source"
        const val ACCESS = "access"
        const val PLAN = "plan"
        const val PURCHASE_RESULT = "purchase_result"
        const val RESTORE_RESULT = "restore_result"
        const val SUBSCRIPTION_CHANGE = "subscription_change"

        /** The store transaction id carried by purchase and refund events. */
        const val TRANSACTION_ID = "transaction_id"
        const val AI_FEATURE = "ai_feature"
        const val AI_PROVIDER = "ai_provider"
        const val AI_MODEL = "ai_model"
        const val AI_RESULT = "ai_result"
        const val AI_ERROR = "ai_error"
        const val ERROR_AREA = "error_area"
        const val ERROR_KIND = "error_kind"
        /**
         * ERROR_TYPE and SETTING_VALUE hold free text, the truncated type name and clean's output,
         * so neither has an entry in VALUES.
         */
        const val ERROR_TYPE = "error_type"
        const val SETTING_VALUE = "setting_value"

        /** E-commerce property keys. */
        const val CURRENCY = "currency"
        /**
         * revenue fills this with the amount as a Decimal, always together with CURRENCY. Both are
         * left out when money is null rather than sent as zero.
         */
        const val VALUE = "value"
        /**
         * ITEM_ID through QUANTITY do not appear in PROPERTIES, and events carry item data through
         * items rather than through the property map.
         */
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val PRICE = "price"
        const val QUANTITY = "quantity"

        /** Every event name. */
        val NAMES: List<String> = listOf(
            SCREEN_VIEWED, BUTTON_CLICKED, RECORDING_STARTED, RECORDING_START_FAILED,
            RECORDING_STOPPED, SKILL_RUN, MODEL_DOWNLOAD_FINISHED, ACCOUNT_CONNECTED,
            ACCOUNT_CONNECT_FAILED, ACCOUNT_DISCONNECTED, CALENDAR_SYNC_FAILED, ANALYTICS_DECLINED,
            VOICE_SAVED, FORMULA_CHECKED, PAYWALL_SHOWN, PURCHASE_STARTED, PURCHASE_FINISHED,
            PURCHASE_RESTORED, SUBSCRIPTION_CHANGED, TRIAL_STARTED, PURCHASE, REFUND,
            AI_REQUEST_FINISHED, ONBOARDING_COMPLETED, AI_PROVIDER_CONNECTED,
            APP_ERROR, SETTING_CHANGED, SHEET_SHOWN,
        )

        /** The property keys events emit. */
        val PROPERTIES: List<String> = listOf(
            SCREEN, ELEMENT, REASON, OUTCOME, DURATION, SKILL, TRIGGER, PROVIDER,
            ACCOUNT_TYPE, ACCOUNT_ERROR, VOICE_CHANGE, FORMULA_OUTCOME, PAYWALL_SOURCE, ACCESS,
            PLAN, PURCHASE_RESULT, RESTORE_RESULT, SUBSCRIPTION_CHANGE, TRANSACTION_ID,
            CURRENCY, VALUE, AI_FEATURE, AI_PROVIDER, AI_MODEL, AI_RESULT, AI_ERROR,
            ERROR_AREA, ERROR_KIND, ERROR_TYPE, SETTING_VALUE,
        )

        /** Every value of every enum-typed property. */
        val VALUES: Map<String, List<AnalyticsId>> = mapOf(
            REASON to RecordingFailure.entries,
            OUTCOME to RecordingOutcome.entries + DownloadOutcome.entries,
            DURATION to DurationBucket.entries,
            SKILL to SkillName.entries,
            TRIGGER to SkillTrigger.entries,
            PROVIDER to AccountProviderName.entries,
            ACCOUNT_TYPE to AccountKind.entries,
            ACCOUNT_ERROR to AccountFailure.entries,
            VOICE_CHANGE to VoiceChange.entries,
            FORMULA_OUTCOME to FormulaOutcome.entries,
            PAYWALL_SOURCE to PaywallSource.entries,
            ACCESS to AccessLevel.entries,
            PLAN to PlanName.entries,
            PURCHASE_RESULT to PurchaseEnd.entries,
            RESTORE_RESULT to RestoreEnd.entries,
            SUBSCRIPTION_CHANGE to SubscriptionChange.entries,
            AI_FEATURE to AiFeature.entries,
            AI_PROVIDER to AiProvider.entries,
            AI_RESULT to AiResult.entries,
            AI_ERROR to AiError.entries,
            ERROR_AREA to ErrorArea.entries,
            ERROR_KIND to ErrorKind.entries,
        )

        /** The transaction id, plus currency and `value` together when [money] is known. */
        private fun revenue(transactionId: String, money: Money?): Map<String, AnalyticsValue> = listOfNotNull(
            TRANSACTION_ID to AnalyticsValue.Text(transactionId),
            money?.let { CURRENCY to AnalyticsValue.Text(it.currency) },
            money?.let { VALUE to AnalyticsValue.Decimal(it.amount) },
        ).toMap()
    }
}
