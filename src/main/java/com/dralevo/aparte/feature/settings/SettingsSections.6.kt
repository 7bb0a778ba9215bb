package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.AutoStopPreferences
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.Switch

@Composable
fun RecordingSection(presenter: RecordingSettingsPresenter) {
  // Collection pauses while the lifecycle is below started, and the rows read the latest value
  // through this State.
  val state = presenter.state.collectAsStateWithLifecycle()
  val options = listOf(SegmentedOption(TRANSCRIPTION_ON, SettingsStrings.TRANSCRIPTION_ON), SegmentedOption(TRANSCRIPTION_OFF, SettingsStrings.TRANSCRIPTION_OFF))
  SectionPage {
    FormSection(footer = SettingsStrings.RECORDING_INTRO) {
      recordingIntroSection(presenter, state, options, this)
    }
    FormSection(footer = SettingsStrings.LIVE_CAPTIONS_DETAIL) {
      liveCaptionsSection(presenter, state, this)
    }
    val silences = AutoStopPreferences.SILENCES
    val countdowns = AutoStopPreferences.COUNTDOWNS
    FormSection(footer = SettingsStrings.AUTO_STOP_DETAIL) {
      autoStopSection(presenter, state, silences, countdowns, this)
    }
    // Turned into a List so the line picker can map a stored value to an index and an index back
    // to a value.
    val lines = BarPreferences.LINES.toList()
    val opacities = BarPreferences.OPACITIES
    FormSection(header = SettingsStrings.BAR, footer = SettingsStrings.BAR_DETAIL) {
      barSection(presenter, state, lines, opacities)
    }
  }
}

// Adds the rows of the bar section: visibility switch, line count and opacity pickers.
private fun FormScope.barSection(
  presenter: RecordingSettingsPresenter,
  state: State<RecordingSettingsState>,
  lines: List<Int>,
  opacities: List<Int>,
) {
  row(
    title = SettingsStrings.BAR_SHOW,
    trailing = {
      Switch(
        checked = recordingState(state).bar.show,
        onCheckedChange = presenter::setBarShow,
        label = SettingsStrings.BAR_SHOW,
        modifier = Modifier.testTag("settings-bar"),
        element = ElementId.TOGGLE_BAR,
      )
    },
  )
  // A stored line count not among the offered values gives -1 from indexOf, so the picker shows
  // the first option; nothing is written back until a choice is made.
  row(
    title = SettingsStrings.BAR_LINES,
    trailing = {
      val selected = lines.indexOf(recordingState(state).bar.lines).coerceAtLeast(0)
      PopupPicker(
        label = SettingsStrings.BAR_LINES,
        optionLabels = lines.map { it.toString() },
        selected = selected,
        onSelected = { presenter.setBarLines(lines[it]) },
        element = ElementId.CHOOSE_BAR_LINES,
        optionValues = lines.map(SettingValues::count),
      )
    },
  )
  // Same fallback as the line picker. Labels add a percent sign to the stored number, so 80 shows
  // as "80%".
  row(
    title = SettingsStrings.BAR_OPACITY,
    trailing = {
      val selected = opacities.indexOf(recordingState(state).bar.opacity).coerceAtLeast(0)
      PopupPicker(
        label = SettingsStrings.BAR_OPACITY,
        optionLabels = opacities.map { "$it%" },
        selected = selected,
        onSelected = { presenter.setBarOpacity(opacities[it]) },
        element = ElementId.CHOOSE_BAR_OPACITY,
        optionValues = opacities.map(SettingValues::percent),
      )
    },
  )
}
