/*
 * Builds the meeting's floating command bar and the cards stacked above it in Compose, all drawn
 * in a dark theme that keeps the user's accent colour. FloatingBar stacks, from the bottom up, the
 * command bar, the live transcript, the assistant preview card and the auto-stop alert; every
 * public entry point wraps its content in CommandBarTheme. CommandBarContent owns the one shared
 * UI flag, whether the ask field is open, and AssistantGroup flips it while also reporting typing
 * through BarActions. The options menu works out its height from its items and reports it through
 * onMenuSpace when it opens, then reports 0 when dismissed. Opacity percentages become background
 * alpha unless Reduce Transparency forces the background opaque.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.designsystem.Tooltip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.dralevo.aparte.ui.designsystem.LevelMeterBar
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.RecordingDot
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.dralevo.aparte.ui.designsystem.TextInput
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.focusRing
import kotlin.math.max
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.ui.designsystem.Surfaces
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.PickerMenus
import com.dralevo.aparte.ui.designsystem.clickTracker
import com.dralevo.aparte.core.session.AutoStopNotice
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.shadow
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.tracked
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.statusText

/**
 * Height added per menu row when menuSpaceNeededFor sizes the options menu.
 */
private const val MENU_ROW = 24
/**
 * Extra space added once per menu, equal to one more row; for example, 5 items whose largest
 * submenu has 3 entries give max(5, 3) * 24 + 24 = 144.
 */
private const val MENU_PADDING = 24
/**
 * Line limit for the preview card's body text.
 */
private const val PREVIEW_LINES = 4

/** Always-dark theme for the command bar, keeping the user's accent. */
@Composable
fun CommandBarTheme(content: @Composable () -> Unit) {
    // The current theme is the base, so accessibility and contrast settings carry over into the
    // dark bar.
    val base = Mac.theme
    // Dark chrome, but keep the user's accent.
    val palette = MacPalette.Dark.copy(accent = base.palette.accent)
    // Copying the base changes only the dark flag and the palette; every other theme field is kept
    // as it is.
    ProvideMacTheme(base.copy(dark = true, palette = palette), content)
}

/** The meeting command bar. */
@Composable
fun CommandBar(
    recording: BarRecording,
    actions: BarActions,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
    transcript: Boolean? = null,
    assistant: BarAssistant? = null,
    assistantActions: AssistantActions? = null,
    // Receives the space the bar's menu needs; pass `null` to opt out.
    onMenuSpace: ((Int) -> Unit)? = {},
    auto: AutoStatus? = null
) = CommandBarTheme {
    // The standalone bar defaults onMenuSpace to an empty lambda, so menu space reports are
    // dropped unless a listener is given; passing null is turned into a no-op further down.
    CommandBarContent(modifier, opacity, recording, transcript, assistant, assistantActions, actions, onMenuSpace, auto)
}

/** One tooltipped bar button. */
@Composable
fun BarButton(
    glyph: Glyph,
    description: String,
    onClick: () -> Unit,
    tint: Color? = null,
    enabled: Boolean = true,
    active: Boolean = false,
    // Defaults to the button's own label.
    tooltip: String? = description,
    element: ElementId? = null,
    // Spoken as the button's state, when given.
    state: String? = null,
) {
    // The palette is passed into the content so a button with no tint falls back to its label
    // colour.
    val c = Mac.colors
    // A state description is attached only when a state is given, so buttons without one announce
    // no state.
    val modifier = if (state != null) Modifier.semantics { stateDescription = state } else Modifier
    // A null tooltip leaves the button without one.
    if (tooltip == null) {
        // The Box carries the semantics modifier, so both branches expose the same state
        // description.
        Box(modifier) { BarButtonContent(glyph, description, onClick, tint, c, active, enabled, element) }
    } else {
        Tooltip(tooltip, modifier) {
            BarButtonContent(glyph, description, onClick, tint, c, active, enabled, element)
        }
    }
}

/** A hairline vertical divider between bar sections. */
@Composable
fun BarSeparator() {
    // Increase Contrast raises the divider's white alpha from 0.18 to 0.45.
    val contrast = Mac.accessibility.increaseContrast
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .width(Mac.contrast.hairline)
            .height(24.dp)
            .background(Color.White.copy(alpha = if (contrast) 0.45f else 0.18f))
    )
}

/**
 * Shows the recording status for the current phase. RECORDING and PAUSED show a dot, the elapsed
 * time, a level meter when the microphone is on, and a pause or resume button. PREPARING shows a
 * preparing label, and any other phase shows a finalizing label. The status row merges its
 * children, so screen readers hear one description built from the phase and the elapsed time.
 */
@Composable
private fun RecordingGroup(recording: BarRecording, actions: BarActions) {
    val c = Mac.colors
    val elapsed = MeetingStrings.time(recording.elapsedMs)
    // Only these two phases count as live, and only they get the timer and the pause control.
    val live = recording.phase == BarPhase.RECORDING || recording.phase == BarPhase.PAUSED
    Row(
        Modifier
            .testTag("command-bar-status")
            .semantics(mergeDescendants = true) { recordingGroupDescription(recording, elapsed) },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (live) {
            RecordingDot(active = recording.phase == BarPhase.RECORDING)
            // Tabular figures ("tnum") give each digit the same width, so the running timer does
            // not shift sideways; the time dims to the secondary label colour while paused.
            Label(elapsed, Mac.type.headline.copy(fontFeatureSettings = "tnum"), if (recording.phase == BarPhase.RECORDING) c.label else c.secondaryLabel, maxLines = 1)
            if (recording.microphone) LevelMeterBar(recording.level, segments = 6)
        } else {
            // Every non-live phase other than PREPARING falls through to the FINALIZING text.
            Label(if (recording.phase == BarPhase.PREPARING) CommandBarStrings.PREPARING else CommandBarStrings.FINALIZING, Mac.type.callout, c.secondaryLabel, maxLines = 1)
        }
    }
    // The pause button sits outside the merged status row, so it stays a separate, focusable
    // control.
    if (live) {
        val paused = recording.phase == BarPhase.PAUSED
        BarButton(
            if (paused) Glyph.PLAY else Glyph.PAUSE,
            if (paused) CommandBarStrings.RESUME else CommandBarStrings.PAUSE,
            if (paused) actions::resume else actions::pause,
            c.orange,
            element = if (paused) ElementId.RESUME_RECORDING else ElementId.PAUSE_RECORDING,
        )
    }
}

@Composable
private fun StopButton(phase: BarPhase, actions: BarActions) {
    val c = Mac.colors
    val enabled = phase == BarPhase.RECORDING || phase == BarPhase.PAUSED
    // The same rounded shape is used for the focus ring, the clip and the background in
    // StopButtonContent.
    val shape = RoundedCornerShape(8.dp)
    // Only clickable while a recording is running or paused.
    Tooltip(CommandBarStrings.STOP) {
        StopButtonContent(shape, enabled, c, actions)
    }
}

// Ask and insight buttons; while asking, the ask field replaces them.
@Composable
private fun AssistantGroup(
    assistant: BarAssistant,
    assistantActions: AssistantActions,
    actions: BarActions,
    asking: Boolean,
    onAsking: (Boolean) -> Unit,
) {
    // Leaving ask mode clears the asking flag and reports typing(false). The lambda is remembered
    // against onAsking and actions, so AskField's remembered onSubmit keeps a stable callback
    // across recompositions.
    val finish = remember(onAsking, actions) {
        {
            onAsking(false)
            actions.typing(false)
        }
    }
    if (asking) {
        // The early return hides the ask and insight buttons while the field is open.
        AskField(assistantActions, finish)
        return
    }
    // This text is shown only when the assistant is unavailable: a missing provider connection
    // takes priority over the need to open a recording.
    val disabled = if (!assistant.connected) {
        CommandBarStrings.NO_PROVIDER
    } else {
        CommandBarStrings.OPEN_RECORDING
    }
    // Tooltip examples: if the assistant is unavailable and not connected, it shows NO_PROVIDER;
    // if it is available and "ask" is in running, it shows generating(ASK); otherwise it shows
    // ASK.
    BarButton(
        glyph = Glyph.QUESTION,
        description = CommandBarStrings.ASK,
        onClick = remember(onAsking, actions) {
            {
                // Opening the field mirrors finish: it sets asking and reports typing(true), so
                // the two calls always come in pairs.
                onAsking(true)
                actions.typing(true)
            }
        },
        enabled = assistant.available,
        active = "ask" in assistant.running,
        tooltip = assistantGroupTip(assistant, disabled, CommandBarStrings.ASK, "ask"),
        element = ElementId.OPEN_ASK,
    )
    // The insight button appears only when insights is non-null, and the status pill appears only
    // when those insights are automatic.
    assistant.insights?.let { insights ->
        Box(modifier = Modifier.testTag("command-bar-insight")) {
            BarButton(
                glyph = Glyph.SPARKLES,
                description = CommandBarStrings.INSIGHT,
                onClick = remember(assistantActions) { { assistantActions.insight() } },
                enabled = assistant.available,
                active = "insights" in assistant.running,
                tooltip = assistantGroupTip(assistant, disabled, CommandBarStrings.INSIGHT, "insights"),
                element = ElementId.ASK_INSIGHT,
            )
        }
        if (insights.automatic) {
            InsightsState(insights, actions)
        }
    }
}

// Pill showing whether automatic insights are on or paused; clicking it toggles the pause.
@Composable
private fun InsightsState(insights: BarInsights, actions: BarActions) {
    val c = Mac.colors
    val shape = RoundedCornerShape(6.dp)
    // While paused, the help explains the pause; otherwise it reports usage from used and limit.
    val help = if (insights.paused) {
        CommandBarStrings.INSIGHTS_PAUSED_HELP
    } else {
        CommandBarStrings.insightsOn(insights.used, insights.limit)
    }
    // One help string serves as both the tooltip and the pill's content description, and a click
    // toggles the pause through BarActions.
    Tooltip(help) {
        Row(
            modifier =
                Modifier
                    .semantics { contentDescription = help }
                    .height(22.dp)
                    .border(BorderStroke(0.5.dp, c.separator), shape)
                    .clip(shape)
                    .background(c.controlBackground)
                    .clickable { actions.toggleInsights() }
                    .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The 5dp dot is tertiary while paused and blue while insights are on.
            Box(
                modifier =
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (insights.paused) c.tertiaryLabel else c.blue),
            )
            Label(
                text = if (insights.paused) CommandBarStrings.INSIGHTS_PAUSED else CommandBarStrings.INSIGHTS_ON,
                style = Mac.type.caption,
                color = c.secondaryLabel,
            )
        }
    }
}

@Composable
private fun AskField(assistantActions: AssistantActions, finish: () -> Unit) {
    // Question text and the unknown flag are remembered inside the field, so they start empty
    // again each time the field is reopened after leaving composition.
    val question = remember { mutableStateOf("") }
    val unknown = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Request focus once the first frame has been drawn; a failure is ignored.
    LaunchedEffect(Unit) {
        // Suspending until the next frame lets TextInput attach the FocusRequester before focus is
        // requested; requestFocus throws if the requester is not attached, which runCatching
        // absorbs.
        withFrameNanos {}
        runCatching { focus.requestFocus() }
    }
    val onValueChange = remember {
        { next: String ->
            question.value = next
            // Any edit clears the unknown flag, so the description switches back to the normal
            // question text.
            if (unknown.value) unknown.value = false
        }
    }
    // Keyed on assistantActions and finish, so submit always uses the current handlers.
    val onSubmit = remember(assistantActions, finish) {
        { askFieldSubmit(assistantActions, finish, question, unknown) }
    }
    TextInput(
        value = question.value,
        onValueChange = onValueChange,
        onSubmit = onSubmit,
        onCancel = finish,
        modifier = Modifier
            .width(260.dp)
            .testTag("command-bar-ask"),
        focusRequester = focus,
        placeholder = CommandBarStrings.ASK,
        description = if (unknown.value) AssistantStrings.UNKNOWN_COMMAND else AssistantStrings.QUESTION,
    )
}

/**
 * Submits the ask field's question. A blank question does nothing; a rejected one marks the
 * field as unknown when it looks like a slash command.
 */
private fun askFieldSubmit(
    assistantActions: AssistantActions,
    finish: () -> Unit,
    question: MutableState<String>,
    unknown: MutableState<Boolean>,
) {
    // A blank or whitespace-only question does nothing and leaves the field open.
    if (question.value.isNotBlank()) {
        // submit returns whether the question was accepted; on acceptance, finish closes the field
        // and reports typing(false).
        if (assistantActions.submit(question.value)) {
            finish()
        } else {
            // On rejection, " /foo" trims to "/foo" and sets unknown to true, while "hello" sets
            // it to false; the field stays open in both cases.
            unknown.value = question.value.trim().startsWith("/")
        }
    }
}

/** One 24dp row per item, or per row of the largest submenu, plus one extra row. */
private fun menuSpaceNeededFor(
    items: List<MenuItem>,
): Int = max(items.size, items.maxOfOrNull { it.submenu.size } ?: 0) * MENU_ROW + MENU_PADDING

/** Opens the options menu and reports the space it needs below the bar. */
private fun optionsButtonClick(
    click: (() -> Unit)?,
    onMenuSpace: (Int) -> Unit,
    items: List<MenuItem>,
    open: MutableState<Boolean>,
) {
    // The analytics click runs first when present, then the menu opens.
    click?.invoke()
    open.value = true
    // The reported space is computed from the same items list the ActionMenu shows.
    onMenuSpace(menuSpaceNeededFor(items))
}

/** Closes the options menu and releases the space it reserved. */
private fun optionsMenuDismiss(
    onMenuSpace: (Int) -> Unit,
    open: MutableState<Boolean>,
) {
    // Reporting 0 lets the host release the space it reserved when the menu opened.
    open.value = false
    onMenuSpace(0)
}

/**
 * The labelled "Options" pill with a chevron. A click goes through optionsButtonClick, which sets
 * the open state that the ActionMenu in OptionsButton reads.
 */
@Composable
private fun OptionsButtonContent(
    shape: RoundedCornerShape,
    click: (() -> Unit)?,
    onMenuSpace: (Int) -> Unit,
    items: List<MenuItem>,
    open: MutableState<Boolean>,
    c: MacPalette,
) {
    Row(
        modifier = Modifier
            .testTag("command-bar-options")
            .height(30.dp)
            .focusRing(shape)
            .clip(shape)
            .clickable(role = Role.Button) { optionsButtonClick(click, onMenuSpace, items, open) }
            .semantics { contentDescription = CommandBarStrings.OPTIONS }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(CommandBarStrings.OPTIONS, Mac.type.body, c.label, maxLines = 1)
        GlyphIcon(Glyph.CHEVRON_DOWN, c.secondaryLabel, size = 10.dp)
    }
}

/**
 * Content of [BarPreviewView]: the card's badge line with buttons to open the app or close the
 * preview, above the card's text.
 */
@Composable
private fun BarPreviewViewContent(
    opacity: Int,
    modifier: Modifier,
    card: AssistantCard,
    actions: BarActions,
    onDismiss: () -> Unit,
) {
    val theme = Mac.theme
    val c = theme.palette
    val shape = RoundedCornerShape(12.dp)
    // Reduced transparency always draws the background opaque.
    val alpha = if (theme.accessibility.reduceTransparency) 1f else opacity / 100f
    // The bottom padding is applied before clip and background, so it leaves a 6dp transparent gap
    // under the 128dp card.
    Column(
        modifier = modifier
            .testTag("command-bar-preview")
            .padding(horizontal = 8.dp)
            .fillMaxWidth()
            .height(128.dp)
            .padding(bottom = 6.dp)
            .clip(shape)
            .background(Surfaces.hud.copy(alpha = alpha))
            .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
            .semantics { barPreviewViewSemantics(card) }
            .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge line takes the remaining width and is limited to one line, so the open and
            // close buttons keep their space.
            Label(
                AssistantStrings.badge(card.title, card.badge),
                Mac.type.callout,
                c.secondaryLabel,
                Modifier.weight(1f),
                1,
            )
            BarButton(
                Glyph.OPEN_WINDOW,
                CommandBarStrings.OPEN_APP,
                actions::openApp,
                element = ElementId.OPEN_APP,
            )
            BarButton(
                Glyph.CLOSE,
                CommandBarStrings.CLOSE_PREVIEW,
                onDismiss,
                element = ElementId.CLOSE_PREVIEW,
            )
        }
        // The body text comes from BarPreview.text and is capped at PREVIEW_LINES lines.
        Label(BarPreview.text(card), Mac.type.body, c.label, Modifier, PREVIEW_LINES)
    }
}

// Options button of the command bar: skills and model picker (when an assistant is available),
// copy transcript, and open app, shown in an action menu under a tooltip button.
@Composable
private fun OptionsButton(
    assistant: BarAssistant?,
    assistantActions: AssistantActions?,
    actions: BarActions,
    onMenuSpace: (Int) -> Unit,
) {
    // Open state is shared by the button's click handler, the ActionMenu and its dismiss handler.
    val open = remember { mutableStateOf(false) }

    // The list is rebuilt on every composition in this order: skills, model picker, copy
    // transcript, open app.
    val items = buildList {
        // Skills and models appear only when both assistant objects exist and the assistant is
        // available.
        if (assistant != null && assistantActions != null && assistant.available) {
            assistant.skills.forEach { skill ->
                add(
                    MenuItem(
                        text = skill.name,
                        element = ElementId.RUN_SKILL,
                        onClick = { assistantActions.run(skill.id) },
                    ),
                )
            }
            if (assistant.models.size > 1) {
                // With more than one model, the first picker entry is forced to be separated,
                // which splits the picker from the skills above it.
                PickerMenus.items(
                    options = assistant.models,
                    selected = assistant.selectedModel,
                    onSelect = assistantActions::selectModel,
                ).forEachIndexed { index, item -> add(item.copy(separated = item.separated || index == 0)) }
            }
        }
        // Copy transcript needs assistantActions and always starts a new separated group.
        if (assistantActions != null) {
            add(
                MenuItem(
                    text = AssistantStrings.COPY_TRANSCRIPT,
                    element = ElementId.COPY_TRANSCRIPT,
                    separated = true,
                    onClick = assistantActions::copyTranscript,
                ),
            )
        }
        // Open app is always last; it is marked separated only when assistantActions is null,
        // which is also when it is the only item in the list.
        add(
            MenuItem(
                text = CommandBarStrings.OPEN_APP,
                separated = assistantActions == null,
                element = ElementId.OPEN_APP,
                onClick = actions::openApp,
            ),
        )
    }
    val c = Mac.colors
    val shape = RoundedCornerShape(6.dp)
    // Records the analytics click for the options element; it is invoked in optionsButtonClick
    // before the menu opens.
    val click = clickTracker(ElementId.OPTIONS)
    Box(contentAlignment = Alignment.TopStart) {
        Tooltip(CommandBarStrings.OPTIONS) {
            OptionsButtonContent(shape, click, onMenuSpace, items, open, c)
        }
        // The menu reads open.value, and dismissing it closes the menu and reports 0 space.
        ActionMenu(
            open = open.value,
            items = items,
            onDismiss = { optionsMenuDismiss(onMenuSpace, open) },
        )
    }
}

// — Auto-stop alert ———————————————————————————————————————————————

@Composable
fun BarAutoStopAlert(
    notice: AutoStopNotice,
    onKeepRecording: () -> Unit,
    onStopNow: () -> Unit,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
) {
    // Applies the dark bar theme to the alert.
    CommandBarTheme {
        barAutoStopAlertContent(notice, onKeepRecording, onStopNow, modifier, opacity)
    }
}

// — Preview view ——————————————————————————————————————————————————

@Composable
fun BarPreviewView(
    card: AssistantCard,
    actions: BarActions,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    opacity: Int = 85,
) {
    // Applies the dark bar theme to the preview card.
    CommandBarTheme {
        BarPreviewViewContent(opacity, modifier, card, actions, onDismiss)
    }
}

// Tooltip for an assistant button: the disabled text when unavailable, a
// "generating" label while this assistant is running, otherwise its name.
private fun assistantGroupTip(assistant: BarAssistant, disabled: String, name: String, id: String): String =
    if (!assistant.available) disabled
    else if (assistant.running.contains(id)) CommandBarStrings.generating(name)
    else name

/**
 * Stands in for onMenuSpace when none is given, so OptionsButton always gets a non-null callback.
 */
private fun commandBarNoopInt(@Suppress("UNUSED_PARAMETER") value: Int) {}

/**
 * Used as AssistantGroup's onAsking to write the bar's asking state.
 */
private fun commandBarSetAsking(asking: MutableState<Boolean>, value: Boolean) {
    asking.value = value
}

/**
 * The floating command bar: hide, recording controls, the optional auto-agent toggle,
 * the assistant group, the transcript toggle, options and stop.
 */
@Composable
private fun CommandBarContent(
    modifier: Modifier,
    opacity: Int,
    recording: BarRecording,
    transcript: Boolean?,
    assistant: BarAssistant?,
    assistantActions: AssistantActions?,
    actions: BarActions,
    onMenuSpace: ((Int) -> Unit)?,
    auto: AutoStatus?,
) {
    // The bar owns the asking flag so it lasts across recompositions of AssistantGroup; it resets
    // only when the bar leaves composition.
    val asking = remember { mutableStateOf(false) }
    val theme = Mac.theme
    val shape = RoundedCornerShape(22.dp)
    // Reduce Transparency draws the bar fully opaque.
    val alpha =
        if (theme.accessibility.reduceTransparency) 1f
        else opacity / 100f
    // The outer 8dp padding comes before the shadow, clip, background and border, which leaves
    // room for the 16dp shadow; the 48dp height and inner padding apply inside the pill.
    Row(
        modifier = modifier.testTag("command-bar").accessibilityToolbar(CommandBarStrings.BAR)
            .padding(8.dp)
            .shadow(16.dp, shape)
            .clip(shape)
            .background(Surfaces.hud.copy(alpha = alpha))
            .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
            .height(48.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton(
            Glyph.CLOSE,
            CommandBarStrings.HIDE,
            actions::hide,
            element = ElementId.HIDE_BAR,
        )
        BarSeparator()
        RecordingGroup(recording, actions)
        // The auto-agent toggle shows only when a status is given; it is tinted purple and marked
        // active while not paused, and when paused the null tint falls back to the label colour.
        if (auto != null) {
            Box(Modifier.testTag("command-bar-auto")) {
                BarButton(
                    Glyph.SPARKLES,
                    AutoStrings.label(auto),
                    actions::toggleAuto,
                    tint = if (auto.paused) null else Mac.colors.purple,
                    active = !auto.paused,
                    state = AutoStrings.state(auto),
                    element = ElementId.TOGGLE_AUTO_AGENTS,
                )
            }
        }
        // The assistant group needs both the assistant state and its actions.
        if (assistant != null && assistantActions != null) {
            BarSeparator()
            AssistantGroup(assistant, assistantActions, actions, asking.value, onAsking = { commandBarSetAsking(asking, it) })
        }
        // A null transcript hides the toggle; true labels it HIDE and marks it active.
        if (transcript != null) {
            BarSeparator()
            BarButton(
                Glyph.TRANSCRIPT,
                if (transcript) FloatingTranscriptStrings.HIDE else FloatingTranscriptStrings.SHOW,
                actions::toggleTranscript,
                active = transcript,
                element = ElementId.TOGGLE_TRANSCRIPT,
            )
        }
        // The weighted spacer pushes Options and Stop to the trailing end of the bar.
        Spacer(Modifier.weight(1f))
        // Without a listener the menu space goes nowhere.
        OptionsButton(assistant, assistantActions, actions, onMenuSpace ?: ::commandBarNoopInt)
        // Stop reads only the phase, which decides whether it is enabled.
        StopButton(recording.phase, actions)
    }
}

/** A bar button's toolbar button: tinted when a tint is given, otherwise the palette's label colour. */
@Composable
private fun BarButtonContent(
    icon: Glyph,
    label: String,
    onClick: () -> Unit,
    tint: Color?,
    c: MacPalette,
    active: Boolean,
    enabled: Boolean,
    element: ElementId?,
) = ToolbarButton(
    glyph = icon,
    label = label,
    onClick = onClick,
    tint = tint ?: c.label,
    selected = active,
    size = 32.dp,
    enabled = enabled,
    element = element,
)

/**
 * Sets the merged status row's spoken description from the phase and the formatted elapsed time.
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.recordingGroupDescription(
    recording: BarRecording,
    elapsed: String,
) { this.contentDescription = CommandBarStrings.status(recording.phase, elapsed) }

/** The Stop button's content: red while enabled, with a white label. */
@Composable
private fun StopButtonContent(shape: RoundedCornerShape, enabled: Boolean, c: MacPalette, actions: BarActions) {
    // While disabled, the button is drawn in the quaternary colour and ignores clicks; the enabled
    // click runs actions.stop wrapped by tracked with the STOP_RECORDING element.
    Row(
        Modifier
            .testTag("command-bar-stop")
            .height(30.dp)
            .focusRing(shape)
            .clip(shape)
            .background(if (enabled) c.red else c.quaternaryLabel)
            .clickable(enabled = enabled, role = Role.Button, onClick = tracked(ElementId.STOP_RECORDING, actions::stop))
            .semantics { this.contentDescription = CommandBarStrings.STOP }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label stays white in both states.
        Label(CommandBarStrings.STOP, Mac.type.body, androidx.compose.ui.graphics.Color.White, maxLines = 1)
    }
}

/** No-op handler taking an Int, used by the floating bar. */
private fun floatingBarIgnore(@Suppress("UNUSED_PARAMETER") ignored: Int) = Unit

/**
 * Shows the live sentences with lines as the visible line count, inset 8dp to line up with the
 * bar.
 */
@Composable
private fun FloatingBarSentences(sentences: List<LiveSentence>, lines: Int) {
    FloatingTranscriptView(sentences = sentences, visible = lines, modifier = Modifier.padding(horizontal = 8.dp))
}

/**
 * The floating bar window's content, bottom up: the command bar, the live transcript when shown,
 * the newest assistant card and the auto-stop alert; [FloatingBarLayout.height] sizes the window.
 */
@Composable
fun FloatingBar(
    recording: BarRecording,
    actions: BarActions,
    sentences: List<LiveSentence>,
    transcript: Boolean,
    lines: Int = FloatingBarDefaults.LINES,
    opacity: Int = CommandBarDefaults.OPACITY,
    assistant: BarAssistant? = null,
    assistantActions: AssistantActions? = null,
    preview: AssistantCard? = null,
    onDismissPreview: () -> Unit = {},
    onMenuSpace: ((Int) -> Unit)? = null,
    status: AutoStatus? = null,
    autoStop: AutoStopNotice? = null,
    // Keeps recording from the auto-stop alert.
    onPresenterAction: () -> Unit = {},
) {
    // Bottom arrangement keeps the command bar, the last child, at the bottom, so the optional
    // cards appear above it.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Bottom) {
        // The alert's keep button calls onPresenterAction, and its stop button calls actions.stop
        // directly.
        if (autoStop != null) BarAutoStopAlert(autoStop, onPresenterAction, actions::stop, opacity = opacity)
        if (preview != null) BarPreviewView(preview, actions, onDismissPreview, opacity = opacity)
        if (transcript) FloatingBarSentences(sentences, lines)
        // Unlike CommandBar, FloatingBar defaults onMenuSpace to null; a null value is replaced
        // here with floatingBarIgnore before being passed on.
        CommandBar(
            recording,
            actions,
            opacity = opacity,
            transcript = transcript,
            assistant = assistant,
            assistantActions = assistantActions,
            onMenuSpace = onMenuSpace ?: ::floatingBarIgnore,
            auto = status,
        )
    }
}

/**
 * A fixed 96dp warning card: a title line, then a row with the remaining time and the keep and
 * stop buttons. Its alpha follows opacity unless Reduce Transparency forces it opaque.
 */
@Composable
private fun barAutoStopAlertContent(
    notice: AutoStopNotice,
    onKeepRecording: () -> Unit,
    onStopNow: () -> Unit,
    modifier: Modifier,
    opacity: Int,
) {
    val theme = Mac.theme
    val pal = theme.palette
    val shape = RoundedCornerShape(12.dp)

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier =
            modifier
                .testTag("command-bar-auto-stop")
                .padding(horizontal = 8.dp)
                .fillMaxWidth()
                .height(96.dp)
                .padding(bottom = 6.dp)
                .clip(shape)
                .background(Surfaces.hud.copy(alpha = if (theme.accessibility.reduceTransparency) 1f else opacity / 100f))
                .border(theme.contrast.hairline, theme.contrast.border(Color.White.copy(alpha = 0.12f)), shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The title is built by statusText with the warning kind and the Differentiate Without
        // Colour setting, and is drawn in orange.
        Label(
            statusText(
                StatusKind.WARNING,
                CommandBarStrings.AUTO_STOP_TITLE,
                theme.accessibility.differentiateWithoutColor,
            ),
            Mac.type.callout,
            pal.orange,
            maxLines = 1,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The countdown text takes the spare width and stays on one line, so both buttons keep
            // their size.
            Label(
                CommandBarStrings.autoStopIn(notice.remainingMs),
                Mac.type.callout,
                pal.label,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            PushButton(
                CommandBarStrings.KEEP_RECORDING,
                onKeepRecording,
                element = ElementId.KEEP_RECORDING,
            )
            // Stop now is the prominent button.
            PushButton(
                CommandBarStrings.STOP_NOW,
                onStopNow,
                prominent = true,
                element = ElementId.STOP_NOW,
            )
        }
    }
}

/** Announces the assistant card with its title to accessibility services. */
private fun SemanticsPropertyReceiver.barPreviewViewSemantics(card: AssistantCard) {
    // Read as "Assistant: <title>", using the ASSISTANT string as the prefix.
    contentDescription = "${CommandBarStrings.ASSISTANT}: ${card.title}"
}
