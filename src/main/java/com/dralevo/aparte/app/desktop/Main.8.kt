package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import kotlinx.coroutines.CoroutineScope
import org.koin.core.Koin

@Composable
private fun mainThemeHost(
    family: FontFamily?,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: ReadOnlyNotice,
    look: State<SystemLook>,
    settings: SettingsPresenter,
    koin: Koin,
    timeFormat: TimeFormat,
    subscriptionSettings: SubscriptionSettingsPresenter,
    titleBar: Dp,
    translucent: Boolean,
) {
    // Reading look.value here makes this host recompose when the system look changes, so the theme
    // follows it.
    AppTheme(
        family, look.value, mono,
        analytics, writes,
        writeAccess, readOnlyNotice,
    ) { mainThemeContent(settings, koin, timeFormat, titleBar, translucent, subscriptionSettings) }
}

@Composable
private fun menuBarHost(
    dispatcher: MenuDispatcher,
    mainWindow: MainWindowState,
    onboardingVisible: Boolean,
    livePanels: TranscriptPanels,
    options: LaunchOptions,
    note: NotePresenter,
    openPage: Long?,
    recorderState: State<Boolean>,
    calendarState: State<SyncState?>,
    bar: State<SyncCardState?>,
    noteState: State<NoteMenuFlags>,
    scope: FrameWindowScope,
    state: WindowState,
    close: () -> Unit,
) {
    // The menu model is rebuilt on every recomposition, unlike the remembered route handler below.
    val model = menus(
        mainWindow, onboardingVisible, livePanels, options, note, openPage,
        recorderState, calendarState, bar, noteState, state,
    )
    // The handler is rebuilt only when the dispatcher, window state or close action changes.
    val route = remember(dispatcher, state, close) {
        { command: MenuCommand -> menuCommand(dispatcher, command, state, onQuit = close) }
    }
    AppMenuBar(scope, model, route)
}

/**
 * This host uses the same theme setup as mainThemeHost but takes arbitrary content.
 */
@Composable
private fun contentHost(
    family: FontFamily?,
    mono: FontFamily,
    analytics: Analytics,
    writes: CoroutineScope,
    writeAccess: WriteAccess,
    readOnlyNotice: ReadOnlyNotice,
    look: State<SystemLook>,
    content: @Composable () -> Unit,
) {
    // Reading look.value here makes a look change recompose the theme around the given content.
    AppTheme(
        family, look.value, mono,
        analytics, writes,
        writeAccess, readOnlyNotice,
        content,
    )
}

/** Copies the text through the meeting exporter from the root scope. */
private fun meetingCopy(koin: Koin, text: String) {
    // The exporter is looked up on every call; Koin throws if no MeetingExport is defined in the
    // root scope.
    koin.scopeRegistry.rootScope.get<MeetingExport>().copy(text)
}
