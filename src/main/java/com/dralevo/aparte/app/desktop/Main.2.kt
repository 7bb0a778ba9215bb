package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.jetbrains.WindowDecorations
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.ProviderPicker
import com.dralevo.aparte.feature.settings.ProviderSlot
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.WindowBanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin

/**
 * Asks the assistant to follow [id]; while [live], it reads the elapsed time
 * from the recording session.
 */
private fun followMeeting(liveAssistant: AssistantPresenter, session: RecordingSession, id: MeetingId, live: Boolean) {
    // The elapsed-time source is a lambda, so each call reads the session's current snapshot. A
    // non-live meeting gets null and has no elapsed time.
    liveAssistant.follow(id, if (live) { { session.snapshot.value.elapsedMs } } else null)
}

// Announces text only while VoiceOver is on.
private fun announceForVoiceOver(systemLook: SystemLookSource, uiBridge: UiBridge?, text: String) {
    // A null look or missing accessibility info counts as VoiceOver being off.
    if (systemLook.look.value?.accessibility?.voiceOver == true) {
        uiBridge?.announce(text)
    }
}

private fun trackMenuClick(analytics: Analytics, id: ElementId) {
    analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, id))
}

// === Menu bar ===============================================================

private fun handleLauncherMenuCommand(mainState: WindowState, closeMain: () -> Unit, dispatcher: MenuDispatcher, command: MenuCommand) {
    // closeMain is passed as the close action, so a close command from the chat target closes the
    // main window.
    dispatchCommand(dispatcher, command, mainState) { closeMain() }
}

private fun onSettingsRequested(settings: SettingsPresenter, windows: AppWindows, section: SettingsSection?) {
    // A null section opens Settings on whatever section is already selected.
    if (section != null) {
        settings.select(section)
    }
    windows.openSettings()
}

private fun onTranscriptAction(assistant: AssistantPresenter, id: MeetingId, copy: Boolean) {
    if (copy) {
        assistant.copyTranscript(id)
    } else {
        assistant.exportTranscript(id)
    }
}

// Points the chat commands at the desktop app for as long as the effect lives.
private fun DisposableEffectScope.bindCommandTarget(
    koin: Koin,
    library: LibraryPresenter,
    mainWindow: MainWindowState,
    timeFormat: TimeFormat,
    settings: SettingsPresenter,
    writes: CoroutineScope,
    presenter: RecorderPresenter,
    mainState: WindowState,
    closeMain: () -> Unit,
    dispatcher: MenuDispatcher,
    windows: AppWindows,
    sync: SyncEngine,
    assistant: AssistantPresenter,
): DisposableEffectResult {
    val commands = koin.get<ChatCommands>()
    commands.target = DesktopCommandTarget(
        library,
        mainWindow,
        { presenter.state.value.phase },
        { command: MenuCommand -> handleLauncherMenuCommand(mainState, closeMain, dispatcher, command) },
        { section: SettingsSection? -> onSettingsRequested(settings, windows, section) },
        {
            // Requests a sync only when syncing is enabled.
            val enabled = sync.status.value.enabled
            if (enabled) {
                sync.request()
            }
            // The result reports whether sync is enabled, so a disabled sync returns false without
            // requesting anything.
            enabled
        },
        { id: MeetingId, copy: Boolean -> onTranscriptAction(assistant, id, copy) },
        timeFormat,
        SettingCommands(
            PresenterSettings(
                settings,
                koin.get<RecordingSettingsPresenter>(),
                koin.get<SpeechModelsPresenter>(),
                koin.get<UserMemory>(),
                writes,
            ),
        ),
    )
    // Clearing the target on dispose stops chat commands from reaching presenters and windows of a
    // composition that is gone.
    return onDispose { commands.target = null }
}

private fun handleWindowMenuCommand(mainState: WindowState, closeMain: () -> Unit, dispatcher: MenuDispatcher, handle: MenuCommand) {
    dispatchCommand(dispatcher, handle, mainState) { closeMain() }
}

// Records the startup measurements; a startup-only launch prints the report line and stops.
private fun reportStartup(
    marks: List<Pair<String, Long>>,
    titleBar: WindowDecorations.CustomTitleBar?,
    measurements: Measurements,
    options: LaunchOptions,
    uiScope: CoroutineScope,
    onboardingState: State<OnboardingUiState>,
    applicationScope: ApplicationScope,
    speechRuntime: SpeechRuntime,
) {
    // The screen is labelled "onboarding" if onboarding is visible when the report is taken, and
    // "main" otherwise. toList() copies the marks as they are at this point.
    val report = StartupReport.now(
        if (onboardingState.value.visible) "onboarding" else "main",
        marks.toList(),
        customTitleBar = titleBar != null,
    )
    measurements.record(
        MeasureStage.STARTUP,
        report.ms,
        *(listOf("jvm_ms" to report.jvmMs, "cds" to report.cds, "screen" to report.screen) +
            report.marks.map { (name, ms) -> "${name}_ms" to ms }).toTypedArray(),
    )
    if (options.startupOnly) {
        printNow(report.line() + "\n")
        // The speech runtime is shut down before the application exits, both on the UI scope.
        uiScope.launch {
            speechRuntime.shutdown()
            applicationScope.exitApplication()
        }
    }
}

@Composable
private fun mainWindowBanner(gate: ReadOnlyPresenter, notices: NoticePresenter, timeFormat: TimeFormat) {
    WindowBanner(gate, notices, timeFormat.timeZone)
}

private fun onProviderPicked(settings: SettingsPresenter, onboarding: OnboardingPresenter, windows: AppWindows, slot: ProviderSlot) {
    // On-device slots are added right away; others are added once onboarding
    // hands over, with Settings opened.
    if (slot.kind.onDevice) {
        settings.startAdd(slot)
    } else {
        // Non-on-device slots wait for onboarding to hand over. Then the slot is added and
        // Settings is opened.
        onboarding.connectLater {
            settings.startAdd(slot)
            windows.openSettings()
        }
    }
}

@Composable
private fun providerPicker(settings: SettingsPresenter, onboarding: OnboardingPresenter, windows: AppWindows) {
    val settingsState = settings.state.collectAsState()
    ProviderPicker(
        settings.slots,
        connections = settingsState.value.connections,
        onPick = { slot -> onProviderPicked(settings, onboarding, windows, slot) },
    )
}
