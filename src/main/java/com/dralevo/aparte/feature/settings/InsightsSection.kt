/*
 * Estimates hourly token use for automatic insights from a measured speech rate, and draws the
 * insights settings page from an `InsightsPresenter`'s state. The page reads presenter state and
 * turns each picker's selected index back into a value from the same list that built its labels.
 * It then hands that value to the matching presenter setter. Interval, limit and the hourly
 * estimate appear only in automatic mode, and the whole form is replaced by a link to the
 * providers page when `state.available` is false.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.llm.TokenEstimate
import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.SpeechRate
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * Five minutes in milliseconds, used both as the minimum sample length and as the window that the
 * rate is scaled to.
 */
private const val MIN_SAMPLE_MS = 300_000L
private const val LABEL_CHARS = 8
private const val PROMPT_CHARS = 2000

/**
 * Returns `null` rather than a number when the sample is shorter than `MIN_SAMPLE_MS`.
 */
fun insightHourTokens(rate: SpeechRate, intervalS: Int, limit: Int): Int? {
    // Below five minutes of speech the rate is noise — show nothing rather than a
    // fabricated number.
    if (rate.durationMs < MIN_SAMPLE_MS) return null
    // Characters spoken over a five-minute window (each segment adds a label), plus the prompt.
    val sampleChars = (rate.chars + rate.segments * LABEL_CHARS) * MIN_SAMPLE_MS / rate.durationMs
    // Multiplying by the `Long` `MIN_SAMPLE_MS` before dividing truncates only once; e.g. 6000
    // chars and 50 segments over 600000 ms give (6000+400)*300000/600000 = 3200, plus 2000 prompt
    // chars = 5200.
    val inputTokens = (sampleChars + PROMPT_CHARS).toInt()
    // Tokens for one call's input times the number of calls allowed per hour by the interval/limit
    // pair.
    return TokenEstimate.tokens(inputTokens) * InsightSettings.callsPerHour(intervalS, limit)
}

/**
 * The "Conversation insights" settings page: mode, model, and in automatic mode the
 * interval/limit pair. Without an available provider it only points to the providers page.
 */
@Composable
fun InsightsSection(presenter: InsightsPresenter, onProviders: () -> Unit) {
    // Each new presenter state triggers a recomposition of the page.
    val state by presenter.state.collectAsState()
    val c = Mac.colors
    SectionPage("settings-insights") {
        if (!state.available) {
            FormSection(
                footer = InsightsStrings.NO_PROVIDER,
                actions = {
                    PushButton(
                        SettingsStrings.GO_TO_PROVIDERS,
                        onProviders,
                        element = ElementId.GO_TO_PROVIDERS
                    )
                }
            ) {}
            // Ends the page lambda early so none of the mode, model or automatic controls are
            // composed.
            return@SectionPage
        }
        val modes = InsightMode.entries
        FormSection(footer = InsightsStrings.INTRO) {
            row(InsightsStrings.MODE) {
                // Labels, selected index and callback all come from `modes`, so index i always
                // maps back to the same entry.
                PopupPicker(
                    InsightsStrings.MODE,
                    modes.map { InsightsStrings.mode(it) },
                    modes.indexOf(state.mode),
                    { presenter.setMode(modes[it]) },
                    Modifier.testTag("settings-insights-mode"),
                    element = ElementId.CHOOSE_INSIGHTS_MODE,
                    values = modes.map { SettingValues.of(it) }
                )
            }
            row(InsightsStrings.MODEL) {
                // "Same as default" sits at index 0, ahead of the models.
                val selected = state.models.indexOfFirst { it.choice == state.model } + 1
                GroupedPicker(
                    InsightsStrings.MODEL,
                    options = state.models.picks(SettingsStrings.SAME_AS_DEFAULT),
                    selected = selected,
                    onSelect = { presenter.setModel(state.models.getOrNull(it - 1)?.choice) },
                    element = ElementId.CHOOSE_INSIGHTS_MODEL,
                    values = state.models.trackedValues("default")
                )
            }
        }

        // Automatic-only controls.
        if (state.mode == InsightMode.AUTOMATIC) {
            FormSection(footer = InsightsStrings.AUTOMATIC_DETAIL) {
                row(InsightsStrings.INTERVAL) {
                    // The selected index comes from `state.intervalS`, and the callback maps the
                    // chosen index back through the same `INTERVALS` list.
                    PopupPicker(
                        InsightsStrings.INTERVAL,
                        InsightSettings.INTERVALS.map { InsightsStrings.seconds(it) },
                        InsightSettings.INTERVALS.indexOf(state.intervalS),
                        { presenter.setInterval(InsightSettings.INTERVALS[it]) },
                        element = ElementId.CHOOSE_INSIGHTS_INTERVAL,
                        values = InsightSettings.INTERVALS.map { SettingValues.seconds(it) }
                    )
                }
                row(InsightsStrings.LIMIT) {
                    // Mirrors the interval picker, but uses `LIMITS` and `state.limit`.
                    PopupPicker(
                        InsightsStrings.LIMIT,
                        InsightSettings.LIMITS.map { InsightsStrings.calls(it) },
                        InsightSettings.LIMITS.indexOf(state.limit),
                        { presenter.setLimit(InsightSettings.LIMITS[it]) },
                        element = ElementId.CHOOSE_INSIGHTS_LIMIT,
                        values = InsightSettings.LIMITS.map { SettingValues.count(it) }
                    )
                }
            }
            // Hourly token estimate, absent when there is too little data.
            state.hourTokens?.let {
                // Shown as a small caption under the automatic section, tagged so it can be found
                // in tests.
                Label(
                    InsightsStrings.hourTokens(it),
                    Mac.type.caption,
                    c.secondaryLabel,
                    Modifier
                        .padding(horizontal = 4.dp)
                        .testTag("settings-insights-estimate")
                )
            }
        }
    }
}
