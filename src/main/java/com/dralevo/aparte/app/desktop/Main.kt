package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.feature.agenda.CalendarUiState
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.meeting.AssistantUiState
import com.dralevo.aparte.feature.meeting.AutoStatus
import com.dralevo.aparte.feature.meeting.InsightAvailability
import com.dralevo.aparte.feature.meeting.InsightLive
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteUiState
import com.dralevo.aparte.feature.onboarding.OnboardingUiState
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.feature.settings.SettingsUiState
import com.dralevo.aparte.feature.subscription.ReadOnlyNotice
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.ui.designsystem.SystemLook
import com.dralevo.aparte.ui.designsystem.SystemMacTheme
import kotlinx.coroutines.CoroutineScope
import org.koin.core.KoinApplication

/**
 * Envuelve el contenido en el tema de macOS y le sirve la analítica, el acceso de escritura
 * y el aviso de solo lectura.
 */
@Composable @Suppress("MagicNumber", "LongParameterList", "LongMethod", "CyclomaticComplexMethod")
private fun AppTheme(
  family: FontFamily,
  look: SystemLook,
  mono: FontFamily,
  analytics: Analytics,
  writes: CoroutineScope,
  access: WriteAccess,
  notice: @Composable (WriteAction, Modifier) -> Unit,
  content: @Composable () -> Unit,
) = SystemMacTheme(family, look, mono) {
    // The holder is rebuilt only when analytics, writes or access change, and recomposition
    // otherwise reuses the same instance. The predicate passed to it accepts every event except
    // SyncEvent.
    val holder = remember(analytics, writes, access) {
        AnalyticsHolder(
            analytics,
            { it !is SyncEvent },
            writes,
            access,
        )
    }
    // Content gets the holder's analytics and sink, not the raw analytics argument, so those reads
    // go through the holder.
    CompositionLocalProvider(
        LocalAnalytics provides holder.analytics,
        LocalAnalyticsSink provides holder.sink,
        LocalWriteAccess provides access,
        LocalReadOnlyNotice provides notice,
        LocalAttributionNotice provides { modifier -> AttributionNotice(modifier) },
    ) { content() }
}

// Lecturas de los estados delegados de la pantalla.
private fun readSettingsState(settingsState: State<SettingsUiState>): SettingsUiState = settingsState.value

/**
 * Reading value inside a composition subscribes the caller to changes. These helpers only move the
 * read, so the calling composable still recomposes when the state changes.
 */
private fun readTranslucent(translucent: State<Boolean>): Boolean = translucent.value

internal fun readOnboardingState(onboardingState: State<OnboardingUiState>): OnboardingUiState = onboardingState.value

internal fun readLibraryState(libraryState: State<LibraryUiState>): LibraryUiState = libraryState.value

private fun readSettingsOpen(settingsOpen: State<Boolean>): Boolean = settingsOpen.value

private fun readAuditOpen(auditOpen: State<Boolean>): Boolean = auditOpen.value

private fun readAuditFocus(auditFocus: State<Int>): Int = auditFocus.value

private fun readSettingsFocus(settingsFocus: State<Int>): Int = settingsFocus.value

private fun readMeasurementsOpen(measurementsOpen: State<Boolean>): Boolean = measurementsOpen.value

private fun readBar(bar: State<BarVisibility>): BarVisibility = bar.value

private fun readBarTyping(barTyping: State<Boolean>): Boolean = barTyping.value

internal fun readMainFocus(mainFocus: State<Int>): Int = mainFocus.value

private fun readMain(main: State<MainVisibility>): MainVisibility = main.value

private fun readAssistantState(assistantState: State<AssistantUiState>):
    AssistantUiState = assistantState.value

private fun readTranscript(transcript: State<TranscriptVisibility>): TranscriptVisibility = transcript.value

private fun readBarLook(barLook: State<BarPreferences>): BarPreferences = barLook.value

private fun readLook(look: State<SystemLook>): SystemLook = look.value

private fun readRecorderState(
  recorderState: State<RecorderUiState>,
): RecorderUiState = recorderState.value

private fun readCalendarState(calendarState: State<CalendarUiState>): CalendarUiState = calendarState.value

private fun readNoteState(noteState: State<NoteUiState>): NoteUiState = noteState.value

/** Arma los menús de la app a partir del estado de la ventana. */
private fun buildMenus(
  mainWindow: MainWindowState,
  onboardingVisible: Boolean,
  livePanels: TranscriptPanels,
  options: LaunchOptions,
  note: NotePresenter,
  openPage: Long?,
  recorderState: State<RecorderUiState>,
  calendarState: State<CalendarUiState>,
  bar: State<BarVisibility>,
  noteState: State<NoteUiState>,
  state: WindowState,
  fixedWidth: Boolean = false,
  live: Boolean = false,
  main: Boolean = false,
): List<MenuSpec> = AppMenus.build(
  AppMenuState(
    readRecorderState(recorderState).phase,
    mainWindow.meeting,
    onboardingVisible,
    mainWindow.sidebarVisible,
    when {
      // Con el calendario abierto (y sin grabación en curso) manda su panel.
      !live && readCalendarState(calendarState).open -> readCalendarState(calendarState).panel
      // A live session takes priority over the calendar. While live, the info flag comes from the
      // live panels even if the calendar is open.
      live -> livePanels.panel == SidePanel.INFO
      else -> mainWindow.panel == SidePanel.INFO
    },
    when {
      // The notes flag has no calendar case, so an open calendar leaves it following the live
      // panels or the main window's panel.
      live -> livePanels.panel == SidePanel.NOTES
      else -> mainWindow.panel == SidePanel.NOTES
    },
    state.placement == WindowPlacement.Fullscreen,
    options.dev,
    fixedWidth,
    readBar(bar).visible,
    readCalendarState(calendarState).available && !live && !fixedWidth,
    readCalendarState(calendarState).open && !live && !fixedWidth,
    // Imprimir y exportar solo sobre una nota abierta en la ventana principal.
    main && note.canPrint && openPage != null &&
      !readCalendarState(calendarState).open &&
      readNoteState(noteState).printable,
    main && note.canExport && openPage != null &&
      !readCalendarState(calendarState).open &&
      readNoteState(noteState).printable,
  ),
)

/** Despacha un comando de menú con el control de esta ventana; `close` la cierra. */
private fun dispatchCommand(
  dispatcher: MenuDispatcher,
  command: MenuCommand,
  state: WindowState,
  live: Boolean = false,
  close: () -> Unit,
) = dispatcher.dispatch(command, ComposeWindowControl(state, close), live)

private fun readLive(live: State<SessionSnapshot>): SessionSnapshot = live.value

private fun readPreviewAfter(previewAfter: MutableState<Long>): Long = previewAfter.value

/**
 * Assigning value notifies every composition that read previewAfter, so those scopes recompose.
 */
private fun writePreviewAfter(previewAfter: MutableState<Long>, value: Long) {
  previewAfter.value = value
}

private fun readInsightAvailability(insightAvailability: State<InsightAvailability>): InsightAvailability =
  insightAvailability.value

private fun readInsightLive(insightLive: State<InsightLive>): InsightLive = insightLive.value

private fun readAutoStatus(autoStatus: State<AutoStatus>): AutoStatus = autoStatus.value

private fun readMenuSpace(menuSpace: MutableState<Int>): Int = menuSpace.value

/**
 * The same rule applies here: readers of menuSpace recompose after this write.
 */
private fun writeMenuSpace(menuSpace: MutableState<Int>, value: Int) {
  menuSpace.value = value
}

/** Carga en Koin los módulos compartidos más el módulo del desktop. */
@Suppress("LongParameterList")
private fun configureKoin(
  directories: AppDirectories,
  options: LaunchOptions,
  protection: DataProtection,
  call: FakeCall,
  koin: KoinApplication,
) {
  // Shared modules come first in the list and the desktop module is appended last. The fake flag
  // is true whenever options.fake is non-null, whatever its value.
  koin.modules(
    sharedModules +
      desktopModule(
        directories,
        options.dev,
        protection,
        options.fake != null,
        call,
      ),
  )
}

/** El aviso de solo lectura para una acción de escritura. */
@Composable
private fun readOnlyNotice(gate: ReadOnlyPresenter, action: WriteAction, modifier: Modifier) =
  ReadOnlyNotice(gate, action, modifier)
