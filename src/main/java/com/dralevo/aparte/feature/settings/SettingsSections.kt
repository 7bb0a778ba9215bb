/*
 * Draws the Settings pages for recording, permissions, speech models and privacy, along with the
 * confirmation sheets those pages open. Each page wraps its sections in SectionPage, and most
 * sections are built by FormScope extension functions that add rows and items to a FormSection.
 * Presenter state arrives either as a collected Compose State holder or as a plain UI state value,
 * and every control reports back by calling a presenter method rather than keeping the setting
 * locally. Destructive or consent-bound actions take two steps: a page button calls a start
 * method, and the matching sheet's buttons call the confirm or cancel method. Pickers work by
 * index, so the labels they show must line up with the list the chosen index is read back from.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstallStrings
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.session.AutoStopPreferences
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.core.session.MeetingLanguages
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.session.SystemLanguage
import com.dralevo.aparte.core.session.TranscriptionChoiceState
import com.dralevo.aparte.core.session.TranscriptionStrings
import com.dralevo.aparte.core.storage.EgressEntry
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.VoiceSummary
import com.dralevo.aparte.core.stt.SystemSpeechStatus
import com.dralevo.aparte.core.sync.SyncProblem
import com.dralevo.aparte.core.sync.SyncStatus
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.ChoiceCard
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormDefaults
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LinkLine
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.ProgressBar
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.SegmentedControl
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.VerticalScrollIndicator
import com.dralevo.aparte.ui.permissions.PermissionsList
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import kotlin.enums.EnumEntries
import kotlin.ranges.coerceAtLeast

/**
 * Page chrome for a Settings section: a scrollable column that carries [tag] and is padded
 * 20dp at the start, end and bottom and 4dp at the top, with a passive scroll indicator on the
 * right edge.
 */
@Composable
fun SectionPage(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll state is remembered so the position survives recomposition. The same object
    // drives both the column's scrolling and the indicator, which keeps the two in step.
    val scroll = rememberScrollState()
    // A Box lets the indicator be laid over the column instead of taking width away from the page
    // content.
    Box(Modifier.fillMaxSize()) {
        // Padding comes after verticalScroll, so it pads the scrolled content and moves with it
        // rather than insetting the viewport. The test tag sits on this scrolling column, not on
        // the outer Box.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.spacedBy(FormDefaults.sectionSpacing),
            horizontalAlignment = Alignment.Start,
        ) { content() }
        // The indicator is aligned to the Box's end edge, centred vertically. It reads the scroll
        // state that the column writes and does not set the position itself.
        VerticalScrollIndicator(scroll, Modifier.align(Alignment.CenterEnd).testTag("settings-scroll"))
    }
}

/**
 * Collects the recording presenter's state and hands the State holder itself, not its value, to
 * the row builders. Each row then reads state.value where it is drawn.
 */
@Composable
fun RecordingSection(presenter: RecordingSettingsPresenter) {
    val state = presenter.state.collectAsState()
    // The microphone options are read from this composition's value and passed down as a plain
    // list. The other rows keep reading the live State.
    val options = state.value.options
    SectionPage("settings-recording") {
        recordingSectionContent(state, presenter, options)
    }
}

/**
 * The permissions page is the shared permission list inside the standard page chrome, with no
 * FormSection of its own.
 */
@Composable
fun PermissionsSection(presenter: PermissionsPresenter) {
    SectionPage("settings-permissions") { PermissionsList(presenter = presenter) }
}

/**
 * Unlike RecordingSection, this page takes a state value that has already been collected. It
 * redraws only when the caller passes a new one.
 */
@Composable
fun SpeechModelsSection(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    // The palette is read once here and passed down as a parameter to the install status rows.
    val p = Mac.colors
    val install = state.install
    val offered = state.transcription.offered
    // Only rows that are not bundled count as downloads, so rows [bundled A, downloadable B] give
    // [B]. Whether this list is empty decides if the downloadable-model section and the download
    // controls appear at all.
    val downloads = state.rows.filter { !it.bundled }
    SectionPage("settings-speech-models") {
        systemSpeechSection(offered, state, presenter, downloads, install, p)
    }
}

/** The Recording page's sections: input, live captions, auto-stop and the floating bar. */
@Composable
private fun recordingSectionContent(
    state: State<RecordingSettingsState>,
    presenter: RecordingSettingsPresenter,
    options: List<MicrophoneOption>,
) {
    // Input rows come first: the meeting language picker, then the microphone picker, under the
    // recording intro footer.
    FormSection(footer = SettingsStrings.RECORDING_INTRO) {
      recordingInputRows(presenter, state, options)
    }
    FormSection(footer = SettingsStrings.LIVE_CAPTIONS_DETAIL) {
      liveCaptionsRows(presenter, state)
    }
    // The silence and countdown lists are fetched once here and used for both the pickers' labels
    // and their selection callbacks. A picked index therefore maps back into the same list it was
    // shown from.
    val silences = AutoStopPreferences.SILENCES
    val countdowns = AutoStopPreferences.COUNTDOWNS
    FormSection(footer = SettingsStrings.AUTO_STOP_DETAIL) {
      autoStopRows(presenter, state, silences, countdowns)
    }
    // The bar line counts are copied into a List because barSection and its picker look values up
    // by list index.
    val lines = BarPreferences.LINES.toList()
    val opacities = BarPreferences.OPACITIES
    FormSection(header = SettingsStrings.BAR, footer = SettingsStrings.BAR_DETAIL) {
      barSection(presenter, state, lines, opacities)
    }
}

/** Privacy settings page: privacy controls, usage, storage, sync, voices, retention and erase. */
@Composable
fun PrivacySection(
    state: DataUiState,
    presenter: DataPresenter,
    timeFormat: TimeFormat,
    privacy: PrivacyPresenter? = null,
    voices: VoiceProfilesPresenter? = null,
    /** The sharing log, drawn last. Defaults to none. */
    log: @Composable (() -> Unit)? = null,
) {
    // The palette is read here and handed to the content, which passes it on to the sync section
    // and to the erase-while-recording note.
    val c = Mac.colors
    // Only true when a voice-profiles presenter is present and reports itself available.
    val recognizeVoices = voices?.state?.collectAsState()?.value?.available ?: false
    // Everything inside the chrome is built by PrivacySectionContent. The privacy, voices and log
    // arguments may each be null, and each null part is simply left out.
    SectionPage("settings-privacy") {
        PrivacySectionContent(recognizeVoices, privacy, state, presenter, voices, c, log, timeFormat)
    }
}

/**
 * Confirms a retention change before any meeting is deleted.
 */
@Composable
fun RetentionSheet(change: RetentionChange, presenter: DataPresenter) {
    // The title depends on how many meetings the change would delete. The same string is reused as
    // the sheet's heading, so the two always read alike.
    val title = SettingsStrings.retentionTitle(change.meetings)
    // Dismissing the sheet calls cancelRetention, the same method as its Cancel button, so closing
    // it never confirms the change.
    Sheet(
        title = title,
        onDismiss = presenter::cancelRetention,
        modifier = Modifier.testTag("settings-retention-confirm"),
    ) {
        RetentionSheetContent(title, change, presenter)
    }
}

/**
 * Asks for consent before syncing.
 */
@Composable
fun SyncSheet(presenter: DataPresenter) {
    // Dismissing calls cancelSync, as the Not now button does. Only the confirm button calls
    // confirmSync.
    Sheet(
        title = SettingsStrings.SYNC_TITLE,
        onDismiss = presenter::cancelSync,
        modifier = Modifier.testTag("settings-sync-consent"),
    ) {
        SyncSheetContent(presenter)
    }
}

/**
 * Confirms erasing everything, with the option to take the cloud copy along.
 */
@Composable
fun EraseSheet(state: DataUiState, presenter: DataPresenter) {
    // Dismissing calls cancelErase, matching Cancel. The erase itself runs only from the sheet's
    // confirm button, through presenter.erase.
    Sheet(
        title = SettingsStrings.ERASE_TITLE,
        onDismiss = presenter::cancelErase,
        modifier = Modifier.testTag("settings-erase"),
    ) {
        eraseSheetContent(state, presenter)
    }
}

/**
 * Confirms deleting the copy in the cloud while keeping this device's data.
 */
@Composable
fun DeleteCloudSheet(state: DataUiState, presenter: DataPresenter) {
    // Dismissing calls cancelDeleteCloud, as Cancel does. The cloud copy is deleted only by the
    // confirm button, through deleteCloud.
    Sheet(
        title = SettingsStrings.DELETE_CLOUD_TITLE,
        onDismiss = presenter::cancelDeleteCloud,
        modifier = Modifier.testTag("settings-delete-cloud"),
    ) {
        DeleteCloudSheetContent(state, presenter)
    }
}

// Page content of the privacy section: recognition, privacy controls, usage, storage,
// iCloud sync, voice profiles, retention, erase and the optional egress log.
@Composable
private fun ColumnScope.PrivacySectionContent(
    recognizeVoices: Boolean,
    privacy: PrivacyPresenter?,
    state: DataUiState,
    presenter: DataPresenter,
    voices: VoiceProfilesPresenter?,
    palette: MacPalette,
    egressLog: (@Composable () -> Unit)?,
    timeFormat: TimeFormat,
) {
    // The privacy points come first. Which points appear depends on whether voice recognition is
    // available, which is false without a voices presenter.
    FormSection { privacyPointItems(recognizeVoices) }

    // Privacy controls appear only when a PrivacyPresenter is passed; the default null leaves them
    // out.
    if (privacy != null) PrivacyControls(privacy)

    // A null usage value hides the usage section entirely. When usage is locked, the row is a
    // fixed label with the beta footer; otherwise it is a switch bound to the current value.
    state.usage?.let { usage ->
        if (state.usageLocked) {
            FormSection(
                footer = SettingsStrings.USAGE_BETA,
            ) { usageRow() }
        } else {
            FormSection(
                footer = SettingsStrings.USAGE_DETAIL,
            ) { usageSwitchRow(usage, presenter) }
        }
    }

    // The storage section is always shown: the data folder path with a reveal button, then the
    // database and speech-file sizes when they are known.
    FormSection(
        header = SettingsStrings.WHERE,
        footer = SettingsStrings.KEYS,
    ) { dataRows(state, presenter) }

    // The iCloud section appears only when a sync status is present. Its footer differs for builds
    // that can't sync, and the delete-cloud button goes into the actions slot only while a cloud
    // copy exists.
    state.sync?.let { syncStatus ->
        FormSection(
            header = SettingsStrings.ICLOUD,
            footer = if (syncStatus.supported) SettingsStrings.SYNC_INTRO
            else SettingsStrings.SYNC_UNSUPPORTED,
            actions = if (state.cloudCopy) { { deleteCloudRow(presenter, state) } } else null,
        ) { syncSection(syncStatus, timeFormat, state, presenter, palette) }
    }

    // Voice profiles show only when a presenter is given. VoiceProfilesSection also hides itself
    // when profiles aren't available.
    if (voices != null) VoiceProfilesSection(voices, timeFormat)

    // The footer text comes from the current retention period, which is null while retention is
    // off.
    FormSection(
        footer = SettingsStrings.retentionDetail(state.retention),
    ) { retentionSection(state, presenter) }

    // The erase button sits in the section's actions slot. The items below it report whether
    // erasing is blocked, and the outcome of an erase.
    FormSection(
        header = SettingsStrings.ERASE,
        footer = SettingsStrings.ERASE_INTRO,
        actions = { eraseRow(presenter, state) },
    ) {
            // Status rows: recording in progress, erase done, and the last error if any.
            if (state.recording) {
                // While recording, eraseRow disables its button, and this note explains why.
                item { EraseWhileRecordingSection(palette) }
            }
            // This success line shows once the presenter reports a finished erase.
            if (state.erased) {
                item {
                    FormContent {
                        StatusText(
                            StatusKind.SUCCESS,
                            SettingsStrings.ERASED
                        )
                    }
                }
            }
            // A non-null state.error is shown as an error line at the foot of this section.
            state.error?.let { error ->
                item {
                    FormContent {
                        StatusText(StatusKind.ERROR, error)
                    }
                }
            }
    }

    // The sharing log, if one is given, is drawn after every other section. A null log adds
    // nothing.
    egressLog?.invoke()
}

/** The voice profiles the recorder tells speakers apart by, each with rename and delete. */
@Composable
private fun VoiceProfilesSection(presenter: VoiceProfilesPresenter, timeFormat: TimeFormat) {
    // Collects the voice presenter's state. The State holder is passed down so the delete button
    // and the rows read state.value themselves.
    val state = presenter.state.collectAsState()
    // Nothing to manage where voice profiles aren't available.
    if (!state.value.available) return
    // The delete-all button lives in the section's actions slot. The profile rows come from
    // voiceProfileItems, which receives this FormScope as an argument instead of as a receiver.
    FormSection(
        Modifier.testTag("settings-voices"),
        header = SettingsStrings.VOICES,
        footer = SettingsStrings.VOICES_FOOTER,
        actions = { voiceDeleteButton(presenter, state) },
    ) { voiceProfileItems(state, timeFormat, presenter, this) }
}

/** The voice profiles' rename and delete sheets, each shown while its step is open. */
@Composable
fun VoiceSheets(presenter: VoiceProfilesPresenter) {
    // This collects the state separately from VoiceProfilesSection, so the sheets can be composed
    // apart from the page section.
    val state = presenter.state.collectAsState()
    // A non-null renaming profile opens the rename sheet over a scrim.
    state.value.renaming?.let { profile -> Scrim { voiceRenameTrackedSheet(profile, presenter, state) } }
    // A non-null deleting profile opens the single-delete sheet. Each of the three conditions here
    // is checked on its own.
    state.value.deleting?.let { profile -> Scrim { voiceDeleteTrackedSheet(profile, presenter, state) } }
    // The deletingAll flag opens the delete-all sheet, which needs no profile.
    if (state.value.deletingAll) Scrim { voiceDeleteAllTrackedSheet(presenter, state) }
}

/**
 * Lists sharing entries in the order given, under a three-way filter. The caller owns the current
 * filter and receives changes through onEgressFilter, so no filter value is kept here.
 */
@Composable
internal fun SharingLog(
    egress: List<EgressEntry>,
    timeFormat: TimeFormat,
    agents: Map<Long, String>,
    egressFilter: EgressKind? = null,
    onEgressFilter: (EgressKind?) -> Unit = {},
) {
    // The palette is used for the secondary text colour of the placeholder and detail lines.
    val palette = Mac.colors
        FormSection(
            Modifier.testTag("settings-egress"),
            header = SettingsStrings.EGRESS,
            footer = SettingsStrings.EGRESS_INTRO,
        ) {
            item {
                FormContent {
                    // A null filter stands for "all kinds".
                    val filters = listOf(EgressKind.AI, EgressKind.ACCOUNT, null)
                    // The labels line up by index with filters: AI, accounts, then all.
                    val labels = listOf(
                        SettingsStrings.EGRESS_AI,
                        SettingsStrings.EGRESS_ACCOUNTS,
                        SettingsStrings.EGRESS_ALL,
                    )
                    // The segment index is the current filter's position in filters. A null filter
                    // gives 2 and EgressKind.AI gives 0. A kind not in the list gives -1, which
                    // coerceAtLeast turns into 0, the AI segment.
                    SegmentedControl(
                        labels,
                        filters.indexOf(egressFilter).coerceAtLeast(0),
                        remember(onEgressFilter) { { index: Int -> onEgressFilter(filters[index]) } },
                        modifier = Modifier.testTag("settings-egress-filter"),
                        element = ElementId.FILTER_SHARING_LOG,
                        values = filters.map { it?.let { kind -> SettingValues.of(kind) } ?: "all" },
                    )
                }
            }
            // With no entries, a single placeholder line takes the place of the list.
            if (egress.isEmpty()) {
                item {
                    FormContent {
                        Label(SettingsStrings.NO_EGRESS, Mac.type.body, palette.secondaryLabel)
                    }
                }
            } else {
                // Each entry becomes its own form item, kept in the order of the list.
                egress.forEach { entry ->
                    item {
                        FormContent {
                            Column(Modifier.fillMaxWidth()) {
                                // The day-month and clock forms of the same timestamp are joined
                                // with a space. The result is put into the entry's title.
                                val time = timeFormat.dayMonth(entry.createdAtEpochMs) + " " +
                                    timeFormat.clock(entry.createdAtEpochMs)
                                // The title is held to one line. The detail line below sets no
                                // line limit here.
                                Label(SettingsStrings.egressTitle(time, entry), Mac.type.body, maxLines = 1)
                                // The agents map is passed through to the detail text along with
                                // the entry.
                                Label(
                                    SettingsStrings.egressDetail(entry, agents),
                                    Mac.type.caption,
                                    palette.secondaryLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
}

// One form row per speech model: its name, with the model's kind and size as detail.
private fun FormScope.modelRow(model: SpeechModelRow) {
    // Each model row shows the asset's name and a detail line with its kind and size. A source
    // link sits below, and the status label is the trailing control.
    row(
        model.asset.displayName,
        SettingsStrings.modelDetail(model.asset.kind, model.asset.size),
        below = { modelSourceLink(model) },
    ) {
        modelStatusLabel(model)
    }
}

/**
 * Draws the engine choice as a heading, a row of cards and a privacy note. The language section
 * follows when the Apple engine is chosen.
 */
@Composable
private fun EngineSections(state: SpeechModelsUiState, presenter: SpeechModelsPresenter) {
    val c = Mac.colors
    val transcription = state.transcription
    val recording = state.recording

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The heading is padded 4dp horizontally, like the note label below, so both line up with
        // the card row.
        Heading(
            TranscriptionStrings.ENGINE,
            Mac.type.headline,
            c.label,
            Modifier.padding(horizontal = 4.dp),
        )

        // Each card takes an equal share of the width through weight(1f), with 10dp between cards.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // Cards fill the row's height, so they all grow to the tallest one.
                    .height(IntrinsicSize.Min)
                    .testTag("settings-engine"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One card is drawn per entry in TranscriptionStrings.options. The card whose engine
            // equals the current choice is marked selected.
            TranscriptionStrings.options.forEach { engine ->
                val selected = transcription.engine == engine
                // Cards are disabled while the page is busy, and selecting one calls selectEngine.
                // The badge depends on the engine, whether it is selected, and whether the
                // Parakeet model has been downloaded.
                ChoiceCard(
                    title = TranscriptionStrings.name(engine),
                    selected = selected,
                    onSelect = { presenter.selectEngine(engine) },
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag(SettingsTags.engine(engine)),
                    badge = TranscriptionStrings.badge(engine, selected, state.parakeetDownloaded),
                    lines = TranscriptionStrings.lines(engine),
                    enabled = !state.busy,
                    element = ElementId.CHOOSE_TRANSCRIPTION_ENGINE,
                    value = SettingValues.of(engine),
                )
            }
        }

        // The privacy note sits under the cards, inside the same 6dp-spaced column.
        Label(
            TranscriptionStrings.PRIVATE,
            Mac.type.subheadline,
            c.secondaryLabel,
            Modifier.padding(horizontal = 4.dp),
        )
    }

    // The language section is only shown for the Apple engine.
    if (transcription.apple) {
        FormSection(
            header = TranscriptionStrings.LANGUAGES,
            footer = TranscriptionStrings.LANGUAGES_DETAIL,
        ) {
            // Each offered language gets a row with its status, plus a failure line when one is
            // reported.
            engineLanguageRows(transcription, presenter, recording, c)
        }
    }
}

// --- Speech models -------------------------------------------------------------------

@Composable
private fun ModelActions(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    // The install state and busy flag are read once. The actions are built from two separate when
    // blocks: a removal button first, then the state's main action.
    val install = state.install
    val busy = state.busy

    // The first when only decides whether a remove button is offered. Downloading and Checking
    // never get one.
    when (install) {
        // No remove button while files are downloading or being checked.
        is InstallState.Downloading,
        is InstallState.Checking,
            -> Unit
        else -> {
            // Removal is offered when install.done is above 0 or a downloadable model is
            // installed. For example, Paused with done at 0 and no installed downloadable rows
            // shows no remove button, while a done value of 1 is enough to show it.
            if (install.done > 0L || state.rows.any { it.installed && !it.bundled }) {
                PushButton(
                    text = SettingsStrings.REMOVE_MODELS,
                    onClick = presenter::startRemove,
                    destructive = true,
                    enabled = !busy,
                    element = ElementId.REMOVE_MODELS,
                )
            }
        }
    }

    // The second when picks one main button per install state. NotInstalled passes total minus
    // done to the label, so total 500 and done 200 pass 300. Paused and Failed both call download,
    // so resuming and retrying go through one presenter method. Pause is the only main button here
    // without an enabled flag, so it stays usable while busy. Installed offers Verify.
    when (install) {
        is InstallState.NotInstalled ->
            PushButton(
                text =
                    InstallStrings.download(
                        install.total - install.done,
                    ),
                onClick = presenter::download,
                prominent = true,
                enabled = !busy,
                element = ElementId.DOWNLOAD_MODELS,
            )
        is InstallState.Downloading ->
            PushButton(
                text = InstallStrings.PAUSE,
                onClick = presenter::pause,
                element = ElementId.PAUSE_DOWNLOAD,
            )
        is InstallState.Paused ->
            PushButton(
                text = InstallStrings.RESUME,
                onClick = presenter::download,
                prominent = true,
                enabled = !busy,
                element = ElementId.RESUME_DOWNLOAD,
            )
        is InstallState.Failed ->
            PushButton(
                text = InstallStrings.RETRY,
                onClick = presenter::download,
                prominent = true,
                enabled = !busy,
                element = ElementId.RETRY_DOWNLOAD,
            )
        is InstallState.Installed ->
            PushButton(
                text = SettingsStrings.VERIFY,
                onClick = presenter::verify,
                enabled = !busy,
                element = ElementId.VERIFY_MODELS,
            )
        // No action button while checking.
        is InstallState.Checking -> Unit
    }
}

/**
 * Wraps ProgressContent in a form row, so installSection can add it as one item.
 */
@Composable
private fun Progress(
    install: InstallState,
    text: String,
) {
    FormContent { ProgressContent(install, text) }
}

/**
 * Confirmation sheet for removing the downloaded speech models.
 */
@Composable
fun RemoveModelsSheet(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    // Dismissal calls cancelRemove, the same method as Cancel. Only Remove calls confirmRemove.
    Sheet(
        title = SettingsStrings.REMOVE_MODELS_TITLE,
        onDismiss = presenter::cancelRemove,
        modifier = Modifier.testTag("settings-remove-models"),
    ) {
        RemoveModelsSheetContent(state, presenter)
    }
}

/**
 * The microphone picker. The chosen index is turned into a device uid by selectMicrophone.
 */
@Composable
private fun RowScope.microphoneRow(
    microphones: List<MicrophoneOption>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    // This value is the whole recording state; the picker uses only its selected index.
    val selectedMicrophone = state.value
    // The callback is remembered per presenter and microphone list. After the list changes, an
    // index is looked up in the new list.
    val onSelect = remember(presenter, microphones) { { index: Int -> selectMicrophone(presenter, microphones, index) } }
    // The options are the labels in list order, so index i names microphones[i].
    PopupPicker(
        label = SettingsStrings.MICROPHONE,
        options = microphones.map(MicrophoneOption::label),
        selected = selectedMicrophone.selected,
        onSelect = onSelect,
        element = ElementId.CHOOSE_MICROPHONE,
    )
}

/**
 * The language row comes before the microphone row.
 */
private fun FormScope.recordingInputRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
    microphones: List<MicrophoneOption>,
) {
    row(SettingsStrings.LANGUAGE) { recordingLanguagePicker(presenter, state) }
    row(SettingsStrings.MICROPHONE) { microphoneRow(microphones, presenter, state) }
}

@Composable
private fun RowScope.liveCaptionsRow(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val captions = state.value.captions
    // The callback is remembered per presenter, so the Switch keeps one instance. It passes the
    // new checked value straight to setCaptions.
    Switch(
        checked = captions,
        onCheckedChange = remember(presenter) { { enabled -> presenter.setCaptions(enabled) } },
        label = SettingsStrings.LIVE_CAPTIONS,
        modifier = Modifier.testTag("settings-captions"),
        element = ElementId.TOGGLE_CAPTIONS,
    )
}

private fun FormScope.liveCaptionsRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    // The captions section holds this single switch row.
    row(SettingsStrings.LIVE_CAPTIONS) { liveCaptionsRow(presenter, state) }
}

@Composable
private fun RowScope.autoStopRow(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = state.value.autoStop
    // The switch shows autoStop.enabled and passes each new value to setAutoStop. The rows that
    // depend on it are added by autoStopRows.
    Switch(
        checked = autoStop.enabled,
        onCheckedChange = remember(presenter) { { enabled -> presenter.setAutoStop(enabled) } },
        label = SettingsStrings.AUTO_STOP,
        modifier = Modifier.testTag("settings-auto-stop"),
        element = ElementId.TOGGLE_AUTO_STOP,
    )
}

/**
 * Maps a picked index back into the silence list. The index comes from options built from that
 * same list, so it is in range while the list is unchanged.
 */
private fun autoStopSilenceSelected(presenter: RecordingSettingsPresenter, silences: List<Int>, index: Int) {
    presenter.setAutoStopSilence(silences[index])
}

@Composable
private fun RowScope.autoStopSilenceRow(
    silences: List<Int>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = state.value.autoStop
    // If the stored silence isn't in the list, indexOf gives -1, and coerceAtLeast shows the first
    // entry. For example, the list [5, 10] with 7 stored selects 5 without changing the stored
    // value.
    PopupPicker(
        label = SettingsStrings.AUTO_STOP_SILENCE,
        options = silences.map { minutes -> SettingsStrings.minutes(minutes) },
        selected = silences.indexOf(autoStop.silenceMinutes).coerceAtLeast(0),
        onSelect = remember(presenter, silences) { { index: Int -> autoStopSilenceSelected(presenter, silences, index) } },
        modifier = Modifier.testTag("settings-auto-stop-silence"),
        element = ElementId.CHOOSE_AUTO_STOP_SILENCE,
        values = silences.map(SettingValues::minutes),
    )
}

/**
 * Works like the silence mapping, for the countdown list.
 */
private fun autoStopCountdownSelected(presenter: RecordingSettingsPresenter, countdowns: List<Int>, index: Int) {
    presenter.setAutoStopCountdown(countdowns[index])
}

@Composable
private fun RowScope.autoStopCountdownRow(
    countdowns: List<Int>,
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    val autoStop = state.value.autoStop
    // Labels come from SettingsStrings.seconds. A stored countdown missing from the list falls
    // back to showing the first entry.
    PopupPicker(
        label = SettingsStrings.AUTO_STOP_COUNTDOWN,
        options = countdowns.map { seconds -> SettingsStrings.seconds(seconds) },
        selected = countdowns.indexOf(autoStop.countdownSeconds).coerceAtLeast(0),
        onSelect = remember(presenter, countdowns) { { index: Int -> autoStopCountdownSelected(presenter, countdowns, index) } },
        modifier = Modifier.testTag("settings-auto-stop-countdown"),
        element = ElementId.CHOOSE_AUTO_STOP_COUNTDOWN,
        values = countdowns.map(SettingValues::seconds),
    )
}

private fun FormScope.autoStopRows(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
    silences: List<Int>,
    countdowns: List<Int>,
) {
    // The switch row is always present. state.value is read below, so the two extra rows appear or
    // vanish as auto-stop is toggled.
    row(SettingsStrings.AUTO_STOP) { autoStopRow(presenter, state) }
    // The silence and countdown pickers only show while auto-stop is on.
    if (state.value.autoStop.enabled) {
        row(SettingsStrings.AUTO_STOP_SILENCE) { autoStopSilenceRow(silences, presenter, state) }
        row(SettingsStrings.AUTO_STOP_COUNTDOWN) { autoStopCountdownRow(countdowns, presenter, state) }
    }
}

// Adds the rows of the bar section: visibility switch, line count and opacity pickers.
private fun FormScope.barSection(
  presenter: RecordingSettingsPresenter,
  state: State<RecordingSettingsState>,
  lines: List<Int>,
  opacities: List<Int>,
) {
  // The switch is bound to bar.show. setBarShown receives the new value.
  row(
    SettingsStrings.BAR_SHOW,
    control = {
      Switch(
        checked = state.value.bar.show,
        onCheckedChange = presenter::setBarShown,
        label = SettingsStrings.BAR_SHOW,
        modifier = Modifier.testTag("settings-bar"),
        element = ElementId.TOGGLE_BAR,
      )
    },
  )
  // Line counts are shown as plain numbers. An unknown stored count shows the first entry, and a
  // pick maps back through lines.
  row(
    SettingsStrings.BAR_LINES,
    control = {
      val selected = lines.indexOf(state.value.bar.lines).coerceAtLeast(0)
      PopupPicker(
        label = SettingsStrings.BAR_LINES,
        options = lines.map { it.toString() },
        selected = selected,
        onSelect = { presenter.setBarLines(lines[it]) },
        element = ElementId.CHOOSE_BAR_LINES,
        values = lines.map(SettingValues::count),
      )
    },
  )
  // Opacities are shown with a percent sign, so 80 reads "80%". A pick maps back through the
  // opacities list.
  row(
    SettingsStrings.BAR_OPACITY,
    control = {
      val selected = opacities.indexOf(state.value.bar.opacity).coerceAtLeast(0)
      PopupPicker(
        label = SettingsStrings.BAR_OPACITY,
        options = opacities.map { "$it%" },
        selected = selected,
        onSelect = { presenter.setBarOpacity(opacities[it]) },
        element = ElementId.CHOOSE_BAR_OPACITY,
        values = opacities.map(SettingValues::percent),
      )
    },
  )
}

/**
 * Rename sheet for one profile. The edited name is held here, not in the presenter, until it is
 * submitted.
 */
@Composable
private fun VoiceRenameSheet(
    profile: VoiceSummary,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
) {
    // The text is keyed on profile. Opening the sheet for another profile starts again from that
    // profile's stored name and discards text typed for the previous one.
    val text = remember(profile) { mutableStateOf(profile.name) }
    val focus = remember { FocusRequester() }
    // Focus is requested once per profile, when the sheet enters composition, so typing goes
    // straight into the name field. The requester is attached to that field in
    // voiceRenameSheetContent.
    LaunchedEffect(profile) { focus.requestFocus() }
    // save reads the text when it is called, so both submitting the field and pressing Rename send
    // the latest text.
    val save = { renameConfirm(presenter, text) }
    // Dismissing calls presenter.cancel, the same method as the Cancel button.
    Sheet(
        title = SettingsStrings.VOICE_RENAME_TITLE,
        onDismiss = presenter::cancel,
        modifier = Modifier.testTag("settings-voice-rename"),
    ) { voiceRenameSheetContent(text, save, presenter, focus, state) }
}

/**
 * Shared by the single-profile and delete-all sheets. Callers supply the text, test tag, confirm
 * action and analytics element.
 */
@Composable
private fun VoiceDeleteSheet(
    title: String,
    body: String,
    confirm: String,
    tag: String,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
    onConfirm: () -> Unit,
    element: ElementId,
) {
    // Dismissal calls presenter.cancel; only the confirm button runs onConfirm.
    Sheet(title = title, onDismiss = presenter::cancel, modifier = Modifier.testTag(tag)) {
        voiceDeleteSheetContent(
            title,
            body,
            state,
            presenter,
            confirm,
            onConfirm,
            element,
        )
    }
}

/** Recording language picker. */
@Composable
private fun RowScope.recordingLanguagePicker(
    presenter: RecordingSettingsPresenter,
    state: State<RecordingSettingsState>,
) {
    // MeetingLanguages.names and options are read as parallel lists: label i names options[i]. A
    // stored language missing from options shows the first name. The analytics values are the
    // language codes.
    PopupPicker(
        label = SettingsStrings.LANGUAGE,
        options = MeetingLanguages.names,
        selected = MeetingLanguages.options.indexOf(state.value.language).coerceAtLeast(0),
        onSelect = remember(presenter) {
            { index -> presenter.setLanguage(MeetingLanguages.options[index]) }
        },
        element = ElementId.CHOOSE_LANGUAGE,
        values = MeetingLanguages.options.map { it.code },
    )
}

/**
 * Selects a capture device.
 */
private fun selectMicrophone(
    presenter: RecordingSettingsPresenter,
    options: List<MicrophoneOption>,
    index: Int,
) {
    // Passes the uid of the chosen option, not its label or index. The index must be within
    // options.
    presenter.setMicrophone(options[index].uid)
}

/** The install status under the speech models: progress, failure or the last check's result. */
private fun FormScope.installSection(
    install: InstallState,
    state: SpeechModelsUiState,
    c: MacPalette,
) {
    // Adds one status per install state, and NotInstalled adds nothing. While checking, the text
    // reads VERIFYING if state.verifying is set and CHECKING otherwise. Downloading and Paused
    // show done of total.
    when (install) {
        is InstallState.Checking -> item { Progress(install, SettingsStrings.VERIFYING.takeIf { state.verifying } ?: InstallStrings.CHECKING) }

        is InstallState.Downloading ->
            item { Progress(install, InstallStrings.downloading(install.done, install.total)) }

        is InstallState.Paused ->
            item { Progress(install, InstallStrings.paused(install.done, install.total)) }

        is InstallState.Failed ->
            item {
                // A failed install shows its problem as an error line in body type.
                FormContent {
                    StatusText(StatusKind.ERROR, InstallStrings.problem(install.problem), Mac.type.body)
                }
            }

        is InstallState.Installed -> {
            // broken has three cases. Null shows nothing, an empty list shows VERIFIED, and a list
            // of n entries shows a warning with count n, so 2 entries give broken(2).
            val broken = state.broken
            if (broken != null && broken.isNotEmpty()) {
                item {
                    FormContent {
                        StatusText(StatusKind.WARNING, SettingsStrings.broken(broken.size), Mac.type.body)
                    }
                }
            }
            if (broken != null && broken.isEmpty()) {
                item {
                    FormContent {
                        StatusText(
                            StatusKind.SUCCESS,
                            SettingsStrings.VERIFIED,
                            Mac.type.body
                        )
                    }
                }
            }
        }

        // Nothing is installed yet: the action button says what to download.
        is InstallState.NotInstalled -> Unit
    }

    // The recording note is added after whatever status came before, in any install state.
    if (state.recording) {
        item {
            FormContent {
                Label(SettingsStrings.MODELS_WHILE_RECORDING, Mac.type.callout, c.secondaryLabel)
            }
        }
    }
}

/**
 * Body of the Speech Models settings page: the engine sections when both engines are offered,
 * the downloadable models, the intro section and, when there are downloads, the usage section.
 */
@Composable
private fun ColumnScope.systemSpeechSection(
    offered: Boolean,
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
    downloads: List<SpeechModelRow>,
    install: InstallState,
    c: MacPalette,
) {
    // offered also decides the two section headers below, which are null when offered is false.
    if (offered) {
        EngineSections(state, presenter)
    }

    // Downloadable models get a section only if there are any. Its header is shown only alongside
    // the engine choice.
    if (downloads.isNotEmpty()) {
        FormSection(
            header = TranscriptionStrings.PARAKEET_MODEL.takeIf { offered },
        ) { downloads.forEach { row -> modelRow(row) } }
    }
    // Bundled models always get a section, which is empty when none of the rows are bundled.
    FormSection(
        header = TranscriptionStrings.BOTH_ENGINES.takeIf { offered },
        footer = SettingsStrings.SPEECH_INTRO,
    ) {
        state.rows.filter { it.bundled }.forEach { row -> modelRow(row) }
    }
    // The usage section only applies when there are models to download.
    if (downloads.isEmpty()) return
    // The footer appears only when usedBytes is known. ModelActions fills the actions slot.
    FormSection(
        footer = state.usedBytes?.let { SettingsStrings.used(it, state.freeBytes) },
        actions = { ModelActions(state, presenter) },
    ) {
        // The status rows for this section come from installSection.
        installSection(install, state, c)
    }
}

@Composable
private fun modelSourceLink(model: SpeechModelRow) {
    // The source line shows the asset's source label as a link to its source URL.
    LinkLine(
        prefix = InstallStrings.SOURCE,
        link = model.asset.sourceLabel,
        url = model.asset.source,
        style = Mac.type.subheadline,
    )
}

@Composable
private fun RowScope.modelStatusLabel(model: SpeechModelRow) {
    Label(
        text = when {
            // Bundled is checked before installed, so bundled models read as included even when
            // installed. Green is used only for installed downloadable models.
            model.bundled -> SettingsStrings.MODEL_INCLUDED
            model.installed -> SettingsStrings.MODEL_INSTALLED
            else -> SettingsStrings.MODEL_MISSING
        },
        style = Mac.type.callout,
        color = if (model.installed && !model.bundled) Mac.colors.green else Mac.colors.secondaryLabel,
    )
}

@Composable
private fun engineProgressBar(progress: Float) {
    // A thin wrapper, so the row's below slot can take a composable lambda.
    ProgressBar(progress)
}

@Composable
private fun RowScope.engineStatusRow(
    progress: Float?,
    language: SystemLanguage,
    presenter: SpeechModelsPresenter,
    recording: Boolean,
    c: MacPalette,
) {
    // Order matters. A running progress wins first. A not-installed language then gets a download
    // button that is disabled while recording. Every other status shows a label, green when the
    // language is ready.
    when {
        // A running download shows no status or action here.
        progress != null -> {}
        language.status == SystemSpeechStatus.NOT_INSTALLED ->
            PushButton(
                text = TranscriptionStrings.DOWNLOAD_LANGUAGE,
                onClick = { presenter.downloadLanguage(language.locale) },
                enabled = !recording,
                element = ElementId.DOWNLOAD_LANGUAGE,
            )
        else -> Label(
            TranscriptionStrings.status(language),
            Mac.type.callout,
            if (language.ready) c.green else c.secondaryLabel,
        )
    }
}

@Composable
private fun engineFailure(failure: String) {
    // Wraps the failure message in a form row as an error line.
    FormContent {
        StatusText(StatusKind.ERROR, TranscriptionStrings.failure(failure), Mac.type.body)
    }
}

// One row per transcription language, followed by its failure message if there is one.
private fun FormScope.engineLanguageRows(
    transcription: TranscriptionChoiceState,
    presenter: SpeechModelsPresenter,
    recording: Boolean,
    c: MacPalette,
) {
    // For each language, a non-null progress sets both the installing detail and the progress bar
    // below. A null progress leaves both out.
    transcription.languages.forEach { language ->
        val progress = language.progress
        row(
            TranscriptionStrings.language(language.locale),
            detail =
                if (progress != null) {
                    TranscriptionStrings.installing(progress)
                } else {
                    null
                },
            modifier = Modifier.testTag(SettingsTags.language(language.locale)),
            below =
                if (progress != null) {
                    { engineProgressBar(progress = progress) }
                } else {
                    null
                },
        ) {
            engineStatusRow(progress, language, presenter, recording, c)
        }
        // A failure is added as a separate item right after that language's row.
        val failure = language.failure
        if (failure != null) {
            item {
                engineFailure(failure = failure)
            }
        }
    }
}

@Composable
private fun ProgressContent(
    install: InstallState,
    text: String,
) {
    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Start) {
        // The bar shows done divided by total, or 0 when total isn't positive. For example, done
        // 250 of total 1000 gives 0.25. Converting to Float first keeps the fraction.
        ProgressBar(if (install.total > 0L) install.done.toFloat() / install.total else 0f)
        Label(
            text = text,
            style = Mac.type.callout,
            color = Mac.colors.secondaryLabel,
        )
        // Paused and Downloading both add the RESUMES note; other states add none.
        val resume =
            when (install) {
                is InstallState.Paused -> InstallStrings.RESUMES
                is InstallState.Downloading -> InstallStrings.RESUMES
                else -> null
            }
        if (resume != null) {
            Label(
                text = resume,
                style = Mac.type.caption,
                color = Mac.colors.secondaryLabel,
            )
        }
    }
}

@Composable
private fun RemoveModelsSheetContent(
    state: SpeechModelsUiState,
    presenter: SpeechModelsPresenter,
) {
    Heading(SettingsStrings.REMOVE_MODELS_TITLE, Mac.type.headline)
    // The body uses usedBytes, falling back to install.total when usage is unknown.
    Label(
        text = SettingsStrings.removeModelsBody(state.usedBytes ?: state.install.total),
        style = Mac.type.body,
        color = Mac.colors.secondaryLabel,
    )
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.spacedBy(8.dp, Alignment.End),
        Alignment.Top,
    ) {
        // Cancel calls cancelRemove, remembered per presenter.
        PushButton(
            SettingsStrings.CANCEL,
            remember(presenter) { presenter::cancelRemove },
            element = ElementId.CANCEL,
        )
        // Remove calls confirmRemove, styled as both destructive and prominent.
        PushButton(
            SettingsStrings.REMOVE,
            remember(presenter) { presenter::confirmRemove },
            prominent = true,
            destructive = true,
            element = ElementId.REMOVE_MODELS,
        )
    }
}

private fun FormScope.privacyPointItems(recognizeVoices: Boolean) {
    // Each privacy point becomes its own body-text item, in the order returned.
    SettingsStrings.privacyPoints(recognizeVoices).forEach { point ->
        item {
            FormContent {
                Label(point, style = Mac.type.body)
            }
        }
    }
}

/**
 * This is a label-only row, with no switch: usage measurement can't be turned off here.
 */
private fun FormScope.usageRow() {
    row(
        SettingsStrings.USAGE,
        control = {
            Label(
                SettingsStrings.USAGE_ON,
                Mac.type.body,
                Mac.colors.secondaryLabel,
                Modifier.testTag("settings-usage-locked")
            )
        },
    )
}

private fun FormScope.usageSwitchRow(
    usage: Boolean,
    presenter: DataPresenter,
) {
    // The switch mirrors the usage value passed in. The setUsage reference is remembered per
    // presenter.
    row(SettingsStrings.USAGE, control = {
        val onUsageChange =
            remember(presenter) { presenter::setUsage }
        Switch(
            checked = usage,
            onCheckedChange = onUsageChange,
            label = SettingsStrings.USAGE,
            modifier = Modifier.testTag("settings-usage"),
        )
    })
}

private fun FormScope.dataRows(
    state: DataUiState,
    presenter: DataPresenter,
) {
    // The row's title is the data folder path, and its button calls presenter.reveal.
    row(state.path, control = {
        val onRevealDataFolder =
            remember(presenter) { presenter::reveal }
        PushButton(
            SettingsStrings.REVEAL,
            onRevealDataFolder,
            element = ElementId.REVEAL_DATA_FOLDER,
        )
    })
    // The database size line appears only when the size is known, and includes the meeting count.
    state.databaseBytes?.let { database ->
        item {
            FormContent {
                Label(SettingsStrings.database(database, state.meetings), style = Mac.type.body)
            }
        }
    }
    // The speech-file size line appears only when that size is known.
    state.modelsBytes?.let { models ->
        item {
            FormContent {
                Label(SettingsStrings.speechFiles(models), style = Mac.type.body)
            }
        }
    }
}

/**
 * Button that deletes the cloud copy; disabled while a sync or an erase
 * is in progress.
 */
@Composable
private fun RowScope.deleteCloudRow(
    presenter: DataPresenter,
    state: DataUiState,
) {
    // Remembering the bound reference per presenter keeps one callback instance across
    // recompositions, since each evaluation of presenter::startDeleteCloud creates a new function
    // object. The button asks for confirmation first.
    val onDeleteAllCloudCopies =
        remember(presenter) { presenter::startDeleteCloud }
    // The button is drawn prominent. Confirmation happens in DeleteCloudSheet.
    PushButton(
        SettingsStrings.DELETE_CLOUD_BUTTON,
        onDeleteAllCloudCopies,
        prominent = true,
        enabled = !state.syncBusy && !state.erasing,
        element = ElementId.DELETE_CLOUD_COPY,
    )
}

/** The sync enable toggle, or a quiet note when this build cannot sync. */
@Composable
private fun RowScope.syncToggleItem(
    sync: SyncStatus,
    presenter: DataPresenter,
    palette: MacPalette,
) {
    // Builds without sync support get a plain note instead of a switch, so setSync can't be
    // called there.
    if (sync.supported) {
        // The switch is bound to sync.enabled, and setSync receives the new value.
        Switch(
            checked = sync.enabled,
            onCheckedChange = presenter::setSync,
            label = SettingsStrings.SYNC,
            modifier = Modifier.testTag("settings-sync"),
            element = ElementId.TOGGLE_SYNC,
        )
    } else {
        // The note uses the secondary label colour, matching other passive notes.
        Label(
            SettingsStrings.SYNC_UNAVAILABLE,
            style = Mac.type.body,
            color = palette.secondaryLabel,
        )
    }
}

/** Button that starts a sync right away. */
@Composable
private fun RowScope.syncNowButton(
    presenter: DataPresenter,
    sync: SyncStatus,
    state: DataUiState,
) {
    // The button is disabled both while a sync runs and while the data presenter reports sync work
    // in progress.
    PushButton(
        text = SettingsStrings.SYNC_NOW,
        onClick = presenter::syncNow,
        enabled = !sync.syncing && !state.syncBusy,
        element = ElementId.SYNC_NOW,
    )
}

/** A sync problem, shown as one warning line. */
@Composable
private fun syncProblemText(problem: SyncProblem) {
    // The problem is turned into its warning text by SettingsStrings.syncProblem.
    StatusText(StatusKind.WARNING, SettingsStrings.syncProblem(problem))
}

/** [syncProblemText] as a form row rather than a bare line of text. */
@Composable
private fun syncProblemContent(problem: SyncProblem) {
    // Wraps the warning in a form row, so it can be added as one item.
    FormContent { syncProblemText(problem) }
}

/** Passphrase field plus an Unlock button. */
@Composable
private fun passphraseRow(state: DataUiState, presenter: DataPresenter) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A secure field bound to syncPassphrase. Submitting calls unlockSync, and cancelling
        // clears the typed passphrase through setSyncPassphrase("").
        TextInput(
            value = state.syncPassphrase,
            onValueChange = presenter::setSyncPassphrase,
            onSubmit = presenter::unlockSync,
            onCancel = { presenter.setSyncPassphrase("") },
            modifier = Modifier
                .weight(1f)
                .testTag("settings-sync-passphrase"),
            secure = true,
            description = SettingsStrings.SYNC_PASSPHRASE,
        )
        // Unlock is enabled only when a passphrase has been typed and no sync work is running.
        PushButton(
            text = SettingsStrings.SYNC_UNLOCK,
            onClick = presenter::unlockSync,
            enabled = state.syncPassphrase.isNotEmpty() && !state.syncBusy,
            element = ElementId.UNLOCK_SYNC,
        )
    }
}

@Composable
private fun LockedSection(
    state: DataUiState,
    presenter: DataPresenter,
) = FormContent { passphraseRow(state, presenter) }

@Composable
private fun ErrorText(error: String) =
    StatusText(StatusKind.ERROR, error)

@Composable
private fun ErrorSection(error: String) =
    FormContent { ErrorText(error) }

// ----- Sync -----

/**
 * The sync section: a sync toggle, then — only while sync is on — its status
 * row, followed by any sync problem, a cloud-deletion notice or a sync error.
 */
private fun FormScope.syncSection(
    sync: SyncStatus,
    timeFormat: TimeFormat,
    state: DataUiState,
    presenter: DataPresenter,
    c: MacPalette,
) {
    // The toggle row is always present, even on builds without sync, where it holds the note
    // instead.
    row(SettingsStrings.SYNC) { syncToggleItem(sync, presenter, c) }
    // The status row appears only while sync is on. Its title is built from the sync status and
    // timeFormat.
    if (sync.enabled) {
        row(SettingsStrings.syncStatus(sync, timeFormat)) { syncNowButton(presenter, sync, state) }
    }
    // The problem is dropped when sync isn't supported. takeIf then returns null and nothing below
    // runs.
    sync.problem.takeIf { sync.supported }
        ?.let { problem ->
            item { syncProblemContent(problem) }
            // A LOCKED problem adds the passphrase row. After a wrong passphrase, it also adds an
            // error line.
            if (problem == SyncProblem.LOCKED) {
                item { LockedSection(state, presenter) }
                if (state.syncWrong) item {
                    FormContent {
                        StatusText(
                            StatusKind.ERROR,
                            SettingsStrings.SYNC_WRONG
                        )
                    }
                }
            }
        }
    // The cloud-deleted line does not depend on the sync problem, so it can show next to one.
    if (state.cloudDeleted) item {
        FormContent {
            StatusText(
                StatusKind.SUCCESS,
                SettingsStrings.CLOUD_DELETED
            )
        }
    }
    // Any sync error comes last in the section.
    state.syncError?.let { item { ErrorSection(it) } }
}

// ----- Retention -----

/**
 * The data-retention settings: a retention toggle and — only while it's on —
 * a picker for the retention period.
 */
private fun FormScope.retentionSection(
    state: DataUiState,
    presenter: DataPresenter,
) {
    // The retention toggle is always shown. It is on exactly when a period is set.
    row(SettingsStrings.RETENTION) { retentionRow(state, presenter) }
    // The period picker appears only while a period is set, and that period becomes its selection.
    state.retention?.let { period ->
        val periods = RetentionPeriod.entries
        row(SettingsStrings.RETENTION_AFTER) { retentionAfterRow(periods, period, presenter) }
    }
}

/** The retention toggle; it is on whenever a retention period is set. */
@Composable
private fun RowScope.retentionRow(
    state: DataUiState,
    presenter: DataPresenter,
) = Switch(
    state.retention != null,
    remember(presenter) { presenter::setRetention },
    SettingsStrings.RETENTION,
    Modifier.testTag("settings-retention"),
    ElementId.TOGGLE_RETENTION,
)

/** The picker for how long sessions are kept. */
@Composable
private fun RowScope.retentionAfterRow(
    periods: EnumEntries<RetentionPeriod>,
    period: RetentionPeriod,
    presenter: DataPresenter,
) = PopupPicker(
    SettingsStrings.RETENTION_AFTER,
    periods.map { SettingsStrings.period(it) },
    periods.indexOf(period),
    remember(presenter, periods) { { index: Int -> presenter.chooseRetention(periods[index]) } },
    Modifier.testTag("settings-retention-period"),
    ElementId.CHOOSE_RETENTION_PERIOD,
    periods.map { it.key },
)

/** The destructive erase-everything action, disabled while recording or while a wipe runs. It
 *  asks for confirmation first. */
@Composable
private fun RowScope.eraseRow(
    presenter: DataPresenter,
    state: DataUiState,
) = PushButton(
    SettingsStrings.ERASE_BUTTON,
    remember(presenter) { presenter::startErase },
    destructive = true,
    enabled = !state.recording && !state.erasing,
    element = ElementId.ERASE_DATA,
)

@Composable
private fun EraseWhileRecordingLabel(c: MacPalette) =
    Label(
        SettingsStrings.ERASE_WHILE_RECORDING,
        Mac.type.callout,
        c.secondaryLabel,
    )

/** The caption shown while erase-everything is disabled because a session is recording. */
@Composable
private fun EraseWhileRecordingSection(c: MacPalette) =
    FormContent { EraseWhileRecordingLabel(c) }

/**
 * The confirmation sheet for a retention change.
 */
@Composable
private fun RetentionSheetContent(title: String, change: RetentionChange, presenter: DataPresenter) {
    // The heading repeats the title passed in, so it matches the sheet's title.
    Heading(text = title, style = Mac.type.headline)
    // The body text is built from the whole change, not only its meeting count.
    Label(
        text = SettingsStrings.retentionBody(change),
        style = Mac.type.body,
        color = Mac.colors.secondaryLabel,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Cancel calls cancelRetention, the same method as dismissal.
        PushButton(
            text = SettingsStrings.CANCEL,
            onClick = remember(presenter) { presenter::cancelRetention },
            element = ElementId.CANCEL,
        )
        // Only this button calls confirmRetention, which makes it the only way to delete meetings
        // from this sheet.
        PushButton(
            text = SettingsStrings.DELETE,
            onClick = remember(presenter) { presenter::confirmRetention },
            prominent = true,
            destructive = true,
            element = ElementId.CONFIRM_RETENTION,
        )
    }
}

/** The sync disclosure sheet. */
@Composable
private fun SyncSheetContent(presenter: DataPresenter) {
    Heading(text = SettingsStrings.SYNC_TITLE, style = Mac.type.headline)
    // Each disclosure point becomes its own secondary-coloured line, in list order.
    for (point in SettingsStrings.SYNC_POINTS) {
        Label(text = point, style = Mac.type.body, color = Mac.colors.secondaryLabel)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Not now calls cancelSync, the same method as dismissal.
        PushButton(
            text = SettingsStrings.NOT_NOW,
            onClick = remember(presenter) { presenter::cancelSync },
            element = ElementId.CANCEL,
        )
        // Only this button calls confirmSync.
        PushButton(
            text = SettingsStrings.SYNC_CONFIRM,
            onClick = remember(presenter) { presenter::confirmSync },
            prominent = true,
            element = ElementId.ENABLE_SYNC,
        )
    }
}

// Content of the delete-cloud confirmation sheet: heading, body text, busy notice and the
// cancel and confirm buttons.
@Composable
private fun DeleteCloudSheetContent(
    state: DataUiState,
    presenter: DataPresenter,
) {
    Heading(SettingsStrings.DELETE_CLOUD_TITLE, style = Mac.type.headline)
    Label(SettingsStrings.DELETE_CLOUD_BODY, style = Mac.type.body, color = Mac.colors.secondaryLabel)
    // While a deletion runs, a progress note is shown and both buttons below are disabled.
    if (state.syncBusy) {
        Label(SettingsStrings.DELETING_CLOUD, style = Mac.type.callout, color = Mac.colors.secondaryLabel)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        val cancel = remember(presenter) { presenter::cancelDeleteCloud }
        // Cancel is disabled while the cloud deletion runs.
        PushButton(
            SettingsStrings.CANCEL,
            cancel,
            enabled = !state.syncBusy,
            element = ElementId.CANCEL,
        )
        // The confirm action is remembered per presenter, like the cancel action above.
        val deleteCloud = remember(presenter) { presenter::deleteCloud }
        // Both flags on: the confirm button is the destructive, default action.
        PushButton(
            SettingsStrings.DELETE_CLOUD_CONFIRM,
            deleteCloud,
            Modifier,
            true,
            true,
            enabled = !state.syncBusy,
            element = ElementId.DELETE_CLOUD_COPY,
        )
    }
}

@Composable
private fun eraseSheetContent(state: DataUiState, presenter: DataPresenter) {
  Heading(SettingsStrings.ERASE_TITLE, Mac.type.headline)
  // The body states how many meetings will be erased.
  Label(SettingsStrings.eraseBody(state.meetings), Mac.type.body, color = Mac.colors.secondaryLabel)
  // The cloud-copy option is offered only when a cloud copy exists.
  if (state.cloudCopy) {
    // The checkbox mirrors eraseCloud and passes changes to setEraseCloud. It locks once erasing
    // starts.
    Checkbox(
        checked = state.eraseCloud,
        onChange = remember(presenter) { presenter::setEraseCloud },
        label = SettingsStrings.ERASE_CLOUD,
        modifier = Modifier.testTag("settings-erase-cloud"),
        enabled = !state.erasing,
        element = ElementId.TOGGLE_ERASE_CLOUD,
    )
  }
  // The erasing note is shown while the wipe runs.
  if (state.erasing) Label(SettingsStrings.ERASING, Mac.type.callout, color = Mac.colors.secondaryLabel)
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.Top,
  ) {
    // Cancel is disabled while erasing, so the sheet's buttons cannot cancel a running wipe.
    PushButton(
        SettingsStrings.CANCEL,
        remember(presenter) { presenter::cancelErase },
        enabled = !state.erasing,
        element = ElementId.CANCEL,
    )
    // The confirm button calls presenter.erase. It is disabled after erasing starts, so it cannot
    // start a second wipe from here.
    PushButton(
        SettingsStrings.ERASE_CONFIRM,
        remember(presenter) { presenter::erase },
        prominent = true,
        destructive = true,
        enabled = !state.erasing,
        element = ElementId.ERASE_DATA,
    )
  }
}

@Composable
private fun RowScope.voiceDeleteButton(
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
  // Delete all is enabled only when there is at least one profile and no voice work is running. It
  // opens the delete-all sheet through startDeleteAll.
  PushButton(
      SettingsStrings.VOICES_DELETE,
      remember(presenter) { presenter::startDeleteAll },
      destructive = true,
      enabled = state.value.profiles.isNotEmpty() && !state.value.busy,
      element = ElementId.DELETE_ALL_VOICES,
  )
}

@Composable
private fun RowScope.voiceProfileActions(
    presenter: VoiceProfilesPresenter,
    profile: VoiceSummary,
    state: State<VoiceProfilesUiState>,
) {
  // Rename and delete actions for a single profile row.
  PushButton(
      SettingsStrings.VOICE_RENAME,
      remember(presenter, profile) { { presenter.startRename(profile) } },
      enabled = !state.value.busy,
      element = ElementId.RENAME_VOICE,
  )
  // Delete opens the single-delete sheet for this profile. Like Rename, it is disabled while busy.
  PushButton(
      SettingsStrings.VOICE_DELETE,
      remember(presenter, profile) { { presenter.startDelete(profile) } },
      destructive = true,
      enabled = !state.value.busy,
      element = ElementId.DELETE_VOICE,
  )
}

@Composable
private fun voiceErrorText(error: String) {
  // The error is drawn as a bare status line, and the caller wraps it in a form row.
  StatusText(kind = StatusKind.ERROR, text = error)
}

/**
 * Items are added in order: a placeholder when the list is empty, one row per profile, then an
 * optional error.
 */
private fun voiceProfileItems(
    state: State<VoiceProfilesUiState>,
    timeFormat: TimeFormat,
    presenter: VoiceProfilesPresenter,
    formSection: FormScope,
) {
    // The placeholder appears only for an empty profile list, and the loop below then adds
    // nothing.
    if (state.value.profiles.isEmpty()) formSection.item {
        FormContent {
            Label(
                SettingsStrings.NO_VOICES,
                Mac.type.body,
                Mac.colors.secondaryLabel
            )
        }
    }
    state.value.profiles.forEach { profile ->
        formSection.row(profile.name, SettingsStrings.voiceDetail(profile.createdAt, profile.meetings, timeFormat)) {
            voiceProfileActions(presenter, profile, state)
        }
    }
    // The error shows here only while no rename or delete sheet is open.
    state.value.error
        ?.takeIf {
            // All three conditions must hold. For example, with the rename sheet open, the error
            // shows inside that sheet instead of here.
            state.value.renaming == null && state.value.deleting == null && !state.value.deletingAll
        }
        ?.let { msg ->
            formSection.item {
                FormContent {
                    voiceErrorText(msg)
                }
            }
        }
}

@Composable
private fun voiceRenameTrackedSheet(
    profile: VoiceSummary,
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    // TrackedSheet is given the rename element, the same one the Rename buttons report.
    TrackedSheet(ElementId.RENAME_VOICE) { VoiceRenameSheet(profile, state.value, presenter) }
}

@Composable
private fun voiceDeleteTrackedSheet(
    profile: VoiceSummary,
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    TrackedSheet(ElementId.DELETE_VOICE) {
        // presenter.delete takes no argument, so the profile is not passed along from here.
        VoiceDeleteSheet(
            title = SettingsStrings.voiceDeleteTitle(profile.name),
            body = SettingsStrings.VOICE_DELETE_BODY,
            confirm = SettingsStrings.VOICE_DELETE_CONFIRM,
            tag = "settings-voice-delete",
            state = state.value,
            presenter = presenter,
            onConfirm = presenter::delete,
            element = ElementId.DELETE_VOICE,
        )
    }
}

@Composable
private fun voiceDeleteAllTrackedSheet(
    presenter: VoiceProfilesPresenter,
    state: State<VoiceProfilesUiState>,
) {
    TrackedSheet(ElementId.DELETE_ALL_VOICES) {
        // The body text takes the current number of profiles.
        VoiceDeleteSheet(
            title = SettingsStrings.VOICES_DELETE_TITLE,
            body = SettingsStrings.voicesDeleteBody(state.value.profiles.size),
            confirm = SettingsStrings.VOICES_DELETE_CONFIRM,
            tag = "settings-voices-delete",
            state = state.value,
            presenter = presenter,
            onConfirm = presenter::deleteAll,
            element = ElementId.DELETE_ALL_VOICES,
        )
    }
}

private fun renameConfirm(
    presenter: VoiceProfilesPresenter,
    text: MutableState<String>,
) {
    // Blank text is ignored, and any other text is passed as typed. For example, "   " sends
    // nothing, while " Host " is sent with its spaces.
    text.value.takeIf { it.isNotBlank() }?.let(presenter::rename)
}

private fun onRenameTextChanged(
    text: MutableState<String>,
    it: String,
) {
    // Input is cut to 40 characters, so a pasted 45-character name keeps its first 40.
    text.value = it.take(40)
}

/** Content of the rename sheet: name field, error and Cancel/Rename buttons. */
@Composable
private fun voiceRenameSheetContent(
    text: MutableState<String>,
    save: () -> Unit,
    presenter: VoiceProfilesPresenter,
    focus: FocusRequester,
    state: VoiceProfilesUiState,
) {
    // The heading repeats the sheet's title above the field.
    Heading(SettingsStrings.VOICE_RENAME_TITLE, Mac.type.headline)
    // Edits write straight into the caller-owned text state, cut at the name's length. Escape
    // closes the sheet.
    TextInput(
        value = text.value,
        onValueChange = { onRenameTextChanged(text, it) },
        onSubmit = save,
        onCancel = presenter::cancel,
        modifier = Modifier.fillMaxWidth(),
        focusRequester = focus,
        description = SettingsStrings.VOICE_NAME,
    )
    // A presenter error appears in the sheet under the field.
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel is disabled while the presenter is busy.
        PushButton(SettingsStrings.CANCEL, presenter::cancel, enabled = !state.busy, element = ElementId.CANCEL)
        // Rename follows the same blank check as renameConfirm and is also disabled while busy.
        PushButton(
            SettingsStrings.VOICE_RENAME_CONFIRM,
            save,
            prominent = true,
            enabled = text.value.isNotBlank() && !state.busy,
            element = ElementId.RENAME_VOICE,
        )
    }
}

/** Content of the delete confirmation sheet: title, body, error and Cancel/destructive confirm buttons. */
@Composable
private fun voiceDeleteSheetContent(
    title: String,
    body: String,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
    confirm: String,
    onConfirm: () -> Unit,
    element: ElementId,
) {
    // The title is shown again as a heading inside the sheet.
    Heading(title, Mac.type.headline)
    Label(body, Mac.type.body, Mac.colors.secondaryLabel)
    // Errors show inside the sheet, which is why the page hides them while it is open.
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel and confirm are both disabled while busy.
        PushButton(SettingsStrings.CANCEL, presenter::cancel, enabled = !state.busy, element = ElementId.CANCEL)
        // The confirm button is destructive and prominent. It runs the caller's action and reports
        // the caller's element.
        PushButton(confirm, onConfirm, prominent = true, destructive = true, enabled = !state.busy, element = element)
    }
}
