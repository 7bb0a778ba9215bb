/*
 * Renders the recorder's screen pieces from a RecorderUiState and sends every user action back
 * through a RecorderPresenter, so state flows down and events flow up as presenter method
 * references. The inline pieces (controls, status, notice) each switch on the recording phase and
 * draw nothing in phases they do not cover. RecorderOverlays shows at most one overlay at a time,
 * picked in a fixed priority order. The setup sheet is a stack of label-plus-value rows whose
 * pickers turn a chosen index back into an id, using lists built in the same order as the labels
 * they show. Callbacks are remembered, keyed on the presenter and on the data they index, so they
 * stay stable across recompositions and never index a stale list.
 */
package com.dralevo.aparte.feature.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.semantics
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LevelMeterBar
import com.dralevo.aparte.ui.designsystem.RecordingDot
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import androidx.compose.foundation.layout.fillMaxWidth
import com.dralevo.aparte.core.session.SettingsPane
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.shadow
import com.dralevo.aparte.core.session.AutoStopNotice
import com.dralevo.aparte.ui.designsystem.PushButton
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.contentDescription
import com.dralevo.aparte.ui.designsystem.Scrim
import androidx.compose.foundation.layout.width
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TextArea
import com.dralevo.aparte.core.session.MeetingLanguages
import com.dralevo.aparte.core.storage.inTreeOrder
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Color
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope

/**
 * Shared width for the name input, the context column and the type column, so those values line up
 * under the fixed-width labels from Field.
 */
private val FIELD_WIDTH = 260.dp

/**
 * Width of the text column in the ask sheet and the busy sheet; it caps how wide the message text
 * can spread.
 */
private val ASK_WIDTH = 400.dp

/**
 * The control cluster for the active phase: Pause + Stop while recording, Resume + Stop while paused.
 * Nothing while idle/preparing/finalizing.
 */
@Composable
fun RecorderControls(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Row(
        modifier = modifier.testTag("recorder-controls").accessibilityTransparent(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A single PushButton changes its text, handler, glyph and analytics id based on the
        // recording flag. For example, in PAUSED it shows Resume with the PLAY glyph and calls
        // presenter.resume.
        when (state.phase) {
            RecorderPhase.RECORDING, RecorderPhase.PAUSED -> {
                val recording = state.phase == RecorderPhase.RECORDING
                PushButton(
                    text = if (recording) RecorderStrings.PAUSE else RecorderStrings.RESUME,
                    onClick = if (recording) presenter::pause else presenter::resume,
                    glyph = if (recording) Glyph.PAUSE else Glyph.PLAY,
                    element = if (recording) ElementId.PAUSE_RECORDING
                    else ElementId.RESUME_RECORDING,
                )
                // The circle clip and red fill place the stop glyph on a red disc; the tint comes
                // from readableOn for that same red, so the glyph stays legible against it.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(c.red),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ToolbarButton(
                        glyph = Glyph.STOP,
                        label = RecorderStrings.STOP,
                        onClick = presenter::stop,
                        tint = Mac.contrast.readableOn(c.red),
                        iconSize = 11.dp,
                        element = ElementId.STOP_RECORDING,
                    )
                }
            }
            // These phases have no controls, so the Row stays in the layout but has no children.
            RecorderPhase.IDLE, RecorderPhase.PREPARING, RecorderPhase.FINALIZING -> Unit
        }
    }
}

/**
 * Shows a dot, the elapsed time and an optional mic meter while recording or paused, and a single
 * text label while preparing or finalizing. Every visible branch uses the "recorder-status" tag,
 * so tests find the status the same way in any phase. Idle draws nothing.
 */
@Composable
fun RecorderStatus(state: RecorderUiState, modifier: Modifier = Modifier) {
    when (state.phase) {
        RecorderPhase.RECORDING, RecorderPhase.PAUSED -> {
            val recording = state.phase == RecorderPhase.RECORDING
            Row(
                modifier =
                    modifier
                        .testTag("recorder-status")
                        .semantics(mergeDescendants = true) { recorderStatusSemantics(recording, this) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecordingDot(active = recording)
                Label(
                    text = RecorderStrings.elapsed(state.elapsedMs),
                    style = Mac.type.headline.copy(fontFeatureSettings = "tnum"),
                    color = if (recording) Mac.colors.label else Mac.colors.secondaryLabel,
                    maxLines = 1,
                )
                // The level meter appears only when the config captures the microphone; with
                // system audio alone there is no mic level to show.
                if (state.config.captureMicrophone) {
                    LevelMeterBar(state.micLevel, segments = 6)
                }
            }
        }

        RecorderPhase.PREPARING ->
            Label(
                text = RecorderStrings.PREPARING,
                style = Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = modifier.testTag("recorder-status"),
                maxLines = 1,
            )

        RecorderPhase.FINALIZING ->
            Label(
                text = RecorderStrings.FINALIZING,
                style = Mac.type.callout,
                color = Mac.colors.secondaryLabel,
                modifier = modifier.testTag("recorder-status"),
                maxLines = 1,
            )

        RecorderPhase.IDLE -> Unit
    }
}

/**
 * Shows the delayed warning only while a recording is live. For example, PREPARING with delayed
 * set draws nothing, and so does RECORDING with delayed cleared.
 */
@Composable
fun RecorderNotice(state: RecorderUiState, modifier: Modifier = Modifier) {
    val live = state.phase == RecorderPhase.RECORDING || state.phase == RecorderPhase.PAUSED
    if (live && state.delayed) {
        StatusText(
            kind = StatusKind.WARNING,
            text = RecorderStrings.DELAYED,
            modifier = modifier,
            maxLines = 1,
        )
    }
}

/**
 * Builds two parallel lists, uids and display names, where position i in one matches position i in
 * the other. With two devices both lists have three entries, and entry 0 is the default microphone
 * with a null uid.
 */
@Composable
fun RecorderSetupSheet(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    modifier: Modifier = Modifier,
) {
    // A null uid stands for the system default microphone.
    val microphones = listOf<String?>(null) + state.microphones.map(InputDevice::uid)
    // This list must keep the same order as microphones, because the picker reports a position in
    // it and that position is used to index microphones.
    val microphoneNames =
        listOf(RecorderStrings.DEFAULT_MICROPHONE) + state.microphones.map(InputDevice::name)
    Sheet(
        title = RecorderStrings.NEW_RECORDING,
        onDismiss = remember(presenter) { presenter::closeSetup },
        modifier = modifier.testTag("recorder-setup"),
    ) {
        RecorderSetupSheetContent(state, presenter, microphoneNames, microphones)
    }
}

/**
 * The sheet a recorder problem renders into. Title and body vary per problem; the main action
 * routes: problems with a settings pane get "Open System Settings", missing models get a
 * download, the rest get a dismiss.
 */
@Composable
fun RecorderProblemSheet(problem: RecorderProblem, presenter: RecorderPresenter, modifier: Modifier = Modifier) {
    val title = problem.title()
    // Each problem supplies its body text and an optional settings pane; only MicrophoneDenied and
    // SystemAudioSilent get a pane, and every other problem gets null.
    val (body, settingsPane) = when (problem) {
        RecorderProblem.MicrophoneDenied ->
            RecorderStrings.MIC_DENIED_BODY to SettingsPane.MICROPHONE
        RecorderProblem.SystemAudioSilent ->
            RecorderStrings.SILENT_BODY to SettingsPane.AUDIO_CAPTURE
        is RecorderProblem.ModelsMissing -> RecorderStrings.MODELS_BODY to null
        is RecorderProblem.Interrupted -> RecorderStrings.INTERRUPTED_BODY to null
        is RecorderProblem.Failed -> RecorderStrings.FAILED_BODY to null
    }
    // The checks run in order, so ModelsMissing reports the download action before the pane is
    // looked at. A problem with a pane reports the settings action, and anything else reports
    // dismiss. The result is handed to TrackedSheet as this sheet's action id.
    val actionElement = when {
        problem is RecorderProblem.ModelsMissing -> ElementId.DOWNLOAD_MODELS
        settingsPane != null -> ElementId.OPEN_SYSTEM_SETTINGS
        else -> ElementId.DISMISS
    }
    TrackedSheet(actionElement) {
        ProblemSheetContent(
            problem = problem,
            presenter = presenter,
            modifier = modifier,
            title = title,
            body = body,
            settingsPane = settingsPane,
        )
    }
}

/**
 * The body of [RecorderProblemSheet]. The permission and settings buttons appear
 * only when a settings pane is known. For [RecorderProblem.ModelsMissing] a
 * "Download models" button is added and takes the default role from "Dismiss".
 */
@Composable
private fun ProblemSheetContent(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
    modifier: Modifier,
    title: String,
    body: String,
    settingsPane: SettingsPane?,
) {
    // Remembered per presenter so the dismiss reference stays the same across recompositions.
    val dismiss = remember(presenter) { presenter::dismissProblem }
    // Both the sheet's own dismiss and the Dismiss button use the same remembered dismiss
    // reference.
    Sheet(
        title = title,
        onDismiss = dismiss,
        modifier = modifier.testTag("recorder-problem"),
    ) {
        Heading(title, Mac.type.headline)
        Label(
            text = body,
            style = Mac.type.body,
            color = Mac.colors.secondaryLabel,
        )
        // A Failed problem with an empty or whitespace-only detail shows no extra line, so no
        // empty caption is drawn.
        if (problem is RecorderProblem.Failed && problem.detail.isNotBlank()) {
            // The underlying error detail, shown below the explanation in a
            // smaller, dimmer style.
            Label(
                text = RecorderStrings.detail(problem.detail),
                style = Mac.type.caption,
                color = Mac.colors.tertiaryLabel,
            )
        }
        // Arrangement End packs every button against the trailing edge with 8dp between them,
        // keeping the order in which they are declared.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Only microphone denial and silent system audio carry a pane, so these two buttons
            // appear for those alone.
            if (settingsPane != null) {
                PushButton(
                    RecorderStrings.VIEW_PERMISSIONS,
                    presenter::showPermissions,
                    element = ElementId.VIEW_PERMISSIONS,
                )
                // settingsPane is a parameter, so it stays smart-cast to non-null inside this lambda.
                PushButton(
                    RecorderStrings.OPEN_SETTINGS,
                    { presenter.openSettings(settingsPane) },
                    element = ElementId.OPEN_SYSTEM_SETTINGS,
                )
            }
            // When models are missing, Dismiss loses its prominence and Download is added last as
            // the prominent button. Otherwise Dismiss is the prominent, default action.
            val canDownload = problem is RecorderProblem.ModelsMissing
            PushButton(
                RecorderStrings.DISMISS,
                dismiss,
                prominent = !canDownload,
                element = ElementId.DISMISS,
            )
            if (canDownload) {
                PushButton(
                    RecorderStrings.DOWNLOAD_MODELS,
                    presenter::downloadModels,
                    prominent = true,
                    element = ElementId.DOWNLOAD_MODELS,
                )
            }
        }
    }
}


/**
 * A floating card at the top of the window with a warning title, the auto-stop reason followed by
 * a countdown, and buttons to keep recording or stop now.
 */
@Composable
fun RecorderAutoStopBanner(
  notice: AutoStopNotice,
  presenter: RecorderPresenter,
  modifier: Modifier = Modifier,
) {
  val c = Mac.colors
  val shape = RoundedCornerShape(10.dp)
  // Modifier order matters here. The top padding sits outside the card, the width is capped at
  // 560dp, the shadow is drawn before the clip so it falls outside the rounded shape, and the
  // inner padding comes after the background so the card colour fills it.
  Row(
    modifier = modifier
      .testTag("recorder-auto-stop")
      .padding(top = 12.dp)
      .widthIn(max = 560.dp)
      .shadow(8.dp, shape)
      .clip(shape)
      .background(c.windowBackground)
      .padding(horizontal = 14.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(
      modifier = Modifier.weight(1f, fill = false),
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      StatusText(StatusKind.WARNING, RecorderStrings.AUTO_STOP_TITLE, maxLines = 1)
      // The reason and the countdown are joined with a single space and may wrap to two lines; the
      // remaining milliseconds come from the notice, so the text updates as new notices arrive.
      Label(
        RecorderStrings.autoStopReason(notice.reason) + " " +
          RecorderStrings.autoStopIn(notice.remainingMs),
        style = Mac.type.callout,
        color = c.secondaryLabel,
        maxLines = 2,
      )
    }
    PushButton(RecorderStrings.KEEP_RECORDING, presenter::keepRecording, element = ElementId.KEEP_RECORDING)
    // Stop now calls the same presenter.stop as the red stop control.
    PushButton(RecorderStrings.STOP_NOW, presenter::stop, prominent = true, element = ElementId.STOP_NOW)
  }
}

/**
 * The ask sheet closes through presenter.closeAsk, both on sheet dismissal and from the Cancel
 * button in its body.
 */
@Composable
internal fun PrepareAskSheet(presenter: RecorderPresenter) {
  Sheet(
    title = RecorderStrings.ASK_TITLE,
    onDismiss = presenter::closeAsk,
    modifier = Modifier.testTag("recorder-ask"),
  ) {
    PrepareAskSheetBody(presenter)
  }
}

/**
 * Shows at most one recorder overlay: the busy, ask, setup or problem sheet behind a scrim,
 * or else the auto-stop banner at the top.
 */
@Composable
private fun RecorderOverlaysContent(state: RecorderUiState, presenter: RecorderPresenter) {
  // Copying these into locals lets the problem and autoStop branches below smart-cast them to
  // non-null; smart casts do not work on properties read from another object.
  val problem = state.problem
  val autoStop = state.autoStop
  // The first true branch wins. For example, with busy set and a problem present, only the busy
  // sheet shows, and the problem sheet appears once busy clears.
  when {
    state.busy -> Scrim { BusySheet(presenter) }
    state.asking -> Scrim { PrepareAskSheet(presenter) }
    state.inSetup -> Scrim { RecorderSetupSheet(state, presenter) }
    problem != null -> Scrim { RecorderProblemSheet(problem, presenter) }
    // The banner gets no scrim, so the screen behind stays usable; a full-size box is used only to
    // centre the banner at the top.
    autoStop != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      RecorderAutoStopBanner(notice = autoStop, presenter = presenter)
    }
  }
}

/**
 * The "a transcript is already in progress" notice, mounted while `state.busy` is set.
 */
@Composable
internal fun BusySheet(presenter: RecorderPresenter) {
  // The sheet is tracked under the go-to-transcript action id, its main button.
  TrackedSheet(ElementId.GO_TO_TRANSCRIPT) { BusySheetContent(presenter) }
}

@Composable
private fun BusySheetContent(presenter: RecorderPresenter) {
  Sheet(
    title = RecorderStrings.BUSY_TITLE,
    onDismiss = presenter::closeBusy,
    modifier = Modifier.testTag("recorder-busy"),
  ) {
    BusySheetContentBody(presenter)
  }
}

/** A label-leading field row; `top` aligns the label with the top of the content. */
@Composable
private fun Field(label: String, top: Boolean = false, content: @Composable () -> Unit) {
    // The label is capped at one line inside the fixed column. When top is set it gets 5dp of top
    // padding, so it lines up with the first line of a taller control.
    Row(
        verticalAlignment = if (top) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Fixed-width info column so every value starts at the same x.
        Label(
            label,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.width(130.dp).padding(top = if (top) 5.dp else 0.dp),
            1,
        )
        // The content follows the label at a 10dp gap; Field sets no width for it, so each caller
        // sizes its own control.
        content()
    }
}

/** The setup sheet's name input. */
@Composable
private fun SetupFieldName(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    focus: FocusRequester,
) {
    // Submitting from the name field starts recording straight away, and cancelling closes the
    // setup sheet, just like the sheet's Record and Cancel buttons.
    TextInput(
        value = state.name,
        onValueChange = remember(presenter) { presenter::setName },
        onSubmit = remember(presenter) { presenter::start },
        onCancel = remember(presenter) { presenter::closeSetup },
        modifier = Modifier.width(FIELD_WIDTH).testTag("recorder-name"),
        focusRequester = focus,
        description = RecorderStrings.NAME,
        // A blank name records under the default title, shown until something is typed.
        placeholder = state.title,
    )
}

/** Speaks the recording status: recording or paused. */
private fun recorderStatusSemantics(recording: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = if (recording) RecorderStrings.RECORDING else RecorderStrings.PAUSED
}

/**
 * Turns a picker position into a type id; the position is valid because the picker's labels are
 * state.types mapped in the same order.
 */
private fun recorderTypeSelected(
    presenter: RecorderPresenter,
    state: RecorderUiState,
    selected: Int,
) {
    presenter.setType(state.types[selected].id)
}

@Composable
private fun SetupFieldContext(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    Column(
        modifier = Modifier.width(FIELD_WIDTH),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The context text is limited to 4000 characters, and Enter or cancel in it behaves as in
        // the name field.
        TextArea(
            value = state.context,
            onValueChange = remember(presenter) { presenter::setContext },
            onSubmit = remember(presenter) { presenter::start },
            onCancel = remember(presenter) { presenter::closeSetup },
            maxLength = 4000,
            placeholder = RecorderStrings.CONTEXT_PLACEHOLDER,
            description = RecorderStrings.CONTEXT,
            modifier = Modifier.testTag("recorder-context"),
        )
        // The note below the context field depends on providerReady, choosing between the normal
        // hint and the no-provider message.
        Label(
            text = if (state.providerReady) RecorderStrings.CONTEXT_HINT else RecorderStrings.CONTEXT_NO_PROVIDER,
            style = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.testTag("recorder-context-note"),
        )
    }
}

@Composable
private fun SetupFieldType(state: RecorderUiState, presenter: RecorderPresenter) {
    Column(
        Modifier.width(FIELD_WIDTH),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on state as well as presenter, so a new lambda is made whenever state changes and
        // it always indexes the types list that the picker is showing.
        val rememberedRecorderType = remember(presenter, state) {
            { index: Int -> recorderTypeSelected(presenter, state, index) }
        }
        // If the configured type id is not in the list, indexOfFirst returns -1, which is clamped
        // to 0. The first type then shows as selected, although the config is left unchanged until
        // the user picks.
        PopupPicker(
            RecorderStrings.TYPE,
            state.types.map { it.name },
            state.types.indexOfFirst { it.id == state.config.typeId }.coerceAtLeast(0),
            rememberedRecorderType,
            Modifier.testTag("recorder-type"),
            element = ElementId.CHOOSE_TYPE,
        )
        // The hint depends on the configured type itself, not on the index shown. If that id is
        // missing, firstOrNull gives null, the comparison is false, and no hint appears.
        if (state.types.firstOrNull { it.id == state.config.typeId }?.interview == true) {
            Label(RecorderStrings.INTERVIEW_HINT, Mac.type.caption, Mac.colors.secondaryLabel, Modifier.testTag("recorder-interview-hint"))
        }
    }
}

/**
 * ids has the "no group" null at position 0, matching the label list in SetupFieldGroup, so any
 * picker position maps straight to a group id or to null.
 */
private fun recorderGroupSelected(presenter: RecorderPresenter, ids: List<Long?>, index: Int) {
    presenter.setGroup(ids[index])
}

@Composable
private fun SetupFieldGroup(state: RecorderUiState, presenter: RecorderPresenter) {
    // inTreeOrder returns folder and depth pairs, and this one ordered list feeds both the ids and
    // the labels so the two stay aligned.
    val ordered = state.groups.inTreeOrder()
    // Index 0 is the "no group" entry; the rest follow the tree order of the folders.
    val ids = listOf<Long?>(null) + ordered.map { it.first.id }
    val rememberedRecorderGroup = remember(presenter, ids) {
        { index: Int -> recorderGroupSelected(presenter, ids, index) }
    }
    PopupPicker(
        RecorderStrings.GROUP,
        listOf(RecorderStrings.NO_GROUP) + ordered.map { (folder, depth) ->
            "\u2003".repeat(depth) + folder.name
        },
        ids.indexOf(state.config.groupId).coerceAtLeast(0),
        rememberedRecorderGroup,
        Modifier.testTag("recorder-group"),
        element = ElementId.CHOOSE_FOLDER,
    )
}

/**
 * Assumes MeetingLanguages.names and MeetingLanguages.options share one order, since the picker
 * shows names but this indexes options.
 */
private fun recorderLanguageSelected(presenter: RecorderPresenter, index: Int) {
    presenter.setLanguage(MeetingLanguages.options[index])
}

@Composable
private fun SetupFieldLanguage(state: RecorderUiState, presenter: RecorderPresenter) {
    val rememberedRecorderLanguage = remember(presenter) {
        { index: Int -> recorderLanguageSelected(presenter, index) }
    }
    PopupPicker(
        RecorderStrings.LANGUAGE,
        MeetingLanguages.names,
        MeetingLanguages.options.indexOf(state.config.language).coerceAtLeast(0),
        rememberedRecorderLanguage,
        element = ElementId.CHOOSE_LANGUAGE,
        values = MeetingLanguages.options.map { it.code },
    )
}

/**
 * Passes null for position 0, which selects the system default microphone, or the device uid for
 * any later position.
 */
private fun recorderMicrophoneSelected(presenter: RecorderPresenter, microphones: List<String?>, index: Int) {
    presenter.setMicrophone(microphones[index])
}

/** The recording-setup overlays, tracked as their own screen. */
@Composable
fun RecorderOverlays(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // Every overlay below is reported under the recording-setup screen id, whichever sheet or
    // banner is showing.
    TrackedScreen(ScreenId.RECORDING_SETUP) {
        RecorderOverlaysContent(state, presenter)
    }
}

/**
 * Renders RecorderProblemSheet with its default modifier, adding nothing of its own.
 */
@Composable
private fun RecorderProblemContent(
    problem: RecorderProblem,
    presenter: RecorderPresenter,
) = RecorderProblemSheet(problem, presenter)

/**
 * Renders BusySheetContent directly, with no tracking wrapper.
 */
@Composable
private fun BusySheetBody(presenter: RecorderPresenter) = BusySheetContent(presenter)

/** Busy title and message, then the Cancel / Go to transcript buttons aligned to the end. */
@Composable
private fun BusySheetContentBody(presenter: RecorderPresenter) {
    // The message column and the button row are emitted one after the other into the sheet's
    // content. The column's fixed width caps the line length of the message.
    Column(
        modifier = Modifier.width(ASK_WIDTH),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading(
            RecorderStrings.BUSY_TITLE,
            Mac.type.headline,
        )
        Label(
            RecorderStrings.BUSY_MESSAGE,
            Mac.type.body,
            color = Mac.colors.secondaryLabel,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(
            RecorderStrings.CANCEL,
            presenter::closeBusy,
            element = ElementId.CANCEL,
        )
        PushButton(
            RecorderStrings.GO_TO_TRANSCRIPT,
            presenter::goToActive,
            modifier = Modifier.testTag("recorder-go-to-transcript"),
            prominent = true,
            element = ElementId.GO_TO_TRANSCRIPT,
        )
    }
}

// Content of the prepare-or-record sheet: icon and text, then the action buttons.
@Composable
private fun PrepareAskSheetBody(presenter: RecorderPresenter) {
    // A 40dp rounded purple tile with a white sparkles glyph sits to the left of the title and
    // message.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Mac.colors.purple),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, Color.White, size = 20.dp) }
        Column(Modifier.width(ASK_WIDTH), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Heading(RecorderStrings.ASK_TITLE, Mac.type.headline)
            Label(RecorderStrings.ASK_MESSAGE, Mac.type.body, Mac.colors.secondaryLabel)
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PushButton(
            RecorderStrings.CANCEL,
            onClick = remember(presenter) { presenter::closeAsk },
            element = ElementId.CANCEL,
        )
        // The weighted spacer takes up all the free width, leaving Cancel alone at the leading
        // edge and pushing Record now and Prepare to the trailing edge.
        Spacer(Modifier.weight(1f))
        PushButton(
            RecorderStrings.RECORD_NOW,
            modifier = Modifier.testTag("recorder-record-now"),
            onClick = remember(presenter) { presenter::recordNow },
            element = ElementId.RECORD_NOW,
        )
        PushButton(
            RecorderStrings.PREPARE,
            modifier = Modifier.testTag("recorder-prepare"),
            prominent = true,
            onClick = remember(presenter) { presenter::prepareMeeting },
            element = ElementId.PREPARE_MEETING,
        )
    }
}

@Composable
private fun RecorderSetupSheetContent(
    state: RecorderUiState,
    presenter: RecorderPresenter,
    microphoneNames: List<String>,
    microphones: List<String?>,
) {
    // Sheet title.
    Heading(RecorderStrings.NEW_RECORDING, Mac.type.title3)

    // The FocusRequester is remembered so the same instance survives recompositions; it is
    // attached to the name input before the effect below asks for focus.
    val nameFocus = remember { FocusRequester() }
    // Name field.
    Field(RecorderStrings.NAME) { SetupFieldName(state, presenter, nameFocus) }
    // Keyed on Unit, so focus is requested once when the setup content enters composition and not
    // again on later state changes.
    LaunchedEffect(Unit) { requestSetupFocus(this, nameFocus) }

    // Context field.
    Field(RecorderStrings.CONTEXT, top = true) { SetupFieldContext(state, presenter) }

    // Type and group: shown only when options exist.
    if (state.types.isNotEmpty()) {
        Field(RecorderStrings.TYPE) { SetupFieldType(state, presenter) }
    }
    if (state.groups.isNotEmpty()) {
        Field(RecorderStrings.GROUP) { SetupFieldGroup(state, presenter) }
    }

    // Language, microphone and meeting audio.
    Field(RecorderStrings.LANGUAGE) { SetupFieldLanguage(state, presenter) }
    Field(RecorderStrings.MICROPHONE) { SetupFieldMicrophone(microphoneNames, microphones, state, presenter) }
    Field(RecorderStrings.MEETING_AUDIO) { SetupFieldMeetingAudio(state, presenter) }

    // Buttons: Cancel + Record.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel and Record use the same remembered closeSetup and start references that the text
        // fields use for cancel and submit.
        PushButton(
            RecorderStrings.CANCEL,
            remember(presenter) { presenter::closeSetup },
            element = ElementId.CANCEL,
        )
        PushButton(
            RecorderStrings.RECORD,
            remember(presenter) { presenter::start },
            prominent = true,
            element = ElementId.START_RECORDING,
        )
    }
}

@Composable
private fun SetupFieldMicrophone(
    microphoneNames: List<String>,
    microphones: List<String?>,
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // Falls back to the first entry when the configured microphone is not listed.
    val selectedIdx = microphones.indexOf(state.config.microphoneId).coerceAtLeast(0)
    // Keyed on microphones as well as presenter, so the lambda is rebuilt when the device list
    // changes and never indexes an outdated list.
    val onMicSelect = remember(presenter, microphones) { { idx: Int -> recorderMicrophoneSelected(presenter, microphones, idx) } }
    PopupPicker(
        RecorderStrings.MICROPHONE,
        microphoneNames,
        selectedIdx,
        onMicSelect,
        element = ElementId.CHOOSE_MICROPHONE,
    )
}

@Composable
private fun SetupFieldMeetingAudio(
    state: RecorderUiState,
    presenter: RecorderPresenter,
) {
    // Apps that are currently playing get a trailing dot on their label, so the user can see which
    // source is making sound.
    val options = state.appOptions.map { app ->
        if (app.playing) "${app.name} ●" else app.name
    }
    val selectedBundle = state.config.systemAppBundle
    // The selection is matched by bundlePrefix against the configured system app bundle; when
    // nothing matches, the first option shows as selected.
    val selectedIdx = state.appOptions.indexOfFirst { it.bundlePrefix == selectedBundle }.coerceAtLeast(0)
    // Keyed on state, so a new lambda is made whenever state changes and the picked index is read
    // against the same appOptions list the picker shows.
    val onSystemSelect = remember(presenter, state) { { idx: Int -> selectSystemAudio(presenter, state, idx) } }
    PopupPicker(
        RecorderStrings.MEETING_AUDIO,
        options,
        selectedIdx,
        onSystemSelect,
        element = ElementId.CHOOSE_MEETING_AUDIO,
    )
}

/**
 * idx must fall inside appOptions.
 */
private fun selectSystemAudio(presenter: RecorderPresenter, state: RecorderUiState, idx: Int) {
    // Stores the bundle prefix of the chosen app, not its display label, so the dot added to
    // playing apps never reaches the config.
    presenter.setSystemAudio(state.appOptions[idx].bundlePrefix)
}

// Focus requests may fail before the node is attached; failures are ignored.
private fun requestSetupFocus(scope: CoroutineScope, focus: FocusRequester) {
    // runCatching is called with the scope only as its receiver, so nothing is launched in it. Any
    // exception from requestFocus is caught, and the result is thrown away.
    scope.runCatching { focus.requestFocus() }
}
