/*
 * Starts a desktop prototype of the app that either renders snapshot files and exits, or opens a
 * Compose window that hosts the prototype layout under a custom titlebar with a translucent
 * sidebar. runPrototype builds the shared objects before application starts: the native bridge,
 * one main-thread coroutine scope, the system look source and PrototypeState. The main window, the
 * Settings window and both menu bars read and change that same state. The Settings window exists
 * only while state.settingsOpen is true, and openSettings is the only path shown that sets that
 * flag. PrototypeMenus is composed in both windows, so the menu bar stays present whichever window
 * has focus.
 */
package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dralevo.aparte.app.desktop.SettingsWindow
import com.dralevo.aparte.app.desktop.SidebarTranslucency
import com.dralevo.aparte.app.desktop.SystemLookSource
import com.dralevo.aparte.app.desktop.TitleBars
import com.dralevo.aparte.app.desktop.Translucency
import com.dralevo.aparte.app.desktop.mac.MacUiNative
import com.dralevo.aparte.app.desktop.TitleBarHeight
import com.dralevo.aparte.app.desktop.titleBarHitTest
import com.dralevo.aparte.app.desktop.TrafficLightsInset
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.ui.designsystem.SystemFont
import com.dralevo.aparte.ui.designsystem.SystemMacTheme
import java.awt.Desktop
import java.awt.Dimension
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.MainScope

/** The prototype host window, with menu surfaces for new recording / provider / programmed label /
 *  placement / language. The titlebar strip and the translucent shell come from the production
 *  helpers ([TitleBars], [SidebarTranslucency]). With [snapshots] set, writes the snapshots to that
 *  path and exits instead of opening a window. */
fun runPrototype(snapshots: String?) {
    // Fonts are resolved once before the branch, so snapshots and the live window use the same
    // families.
    val family = SystemFont.resolve()
    val mono = SystemFont.mono()
    if (snapshots != null) {
        PrototypeSnapshots.write(File(snapshots), family, mono)
        // The window code below never runs in snapshot mode, and if write throws, the exception
        // propagates before exitProcess is reached.
        exitProcess(0)
    }
    val bridge = MacUiNative.bridge()
    // The scope is created outside composition, so the look source and state launch into one scope
    // that does not depend on any window's lifetime.
    val hostScope = MainScope()
    val systemLook = SystemLookSource(bridge).also { it.start(hostScope) }
    val state = PrototypeState(hostScope)
    val title = PrototypeStrings.WINDOW

    application {
        val look by systemLook.look.collectAsState()
        // Bumped on every open request so an already-open Settings window comes to the front.
        var settingsFocus by remember { mutableStateOf(0) }
        // remember(state) keeps one lambda across recompositions. A null target keeps the last
        // chosen section, so the menu item reopens where the user left off, while a non-null
        // target from the layout switches to that section first.
        val openSettings: (ProtoSettingsSection?) -> Unit = remember(state) {
            { target ->
                if (target != null) {
                    state.settingsSection = target
                }
                state.settingsOpen = true
                settingsFocus++
            }
        }
        // The handler is registered once per application composition. Where Desktop or
        // APP_PREFERENCES is unsupported, nothing is registered, and Settings opens only through
        // the menu item and the layout callback.
        LaunchedEffect(Unit) {
            val acceptDesktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            if (acceptDesktop?.isSupported(Desktop.Action.APP_PREFERENCES) == true) {
                acceptDesktop.setPreferencesHandler { openSettings(null) }
            }
        }

        val windowState = rememberWindowState(size = DpSize(width = 1100.dp, height = 720.dp))
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = title,
        ) {
            PrototypeMenus(state = state, openSettings = { openSettings(null) })

            // Wrapping the assignment in remember makes it run once per window instead of on every
            // recomposition.
            remember { window.minimumSize = Dimension(720, 480) }
            // TitleBars.install may yield null. The layout then gets a 0.dp inset instead of
            // TrafficLightsInset, and the hit test receives the null.
            val titleBar = remember { TitleBars.install(window, TitleBarHeight.value) }

            val translucency = remember { SidebarTranslucency(bridge, title) }
            // enable gets a callback that applies the effect to this window, and its translucent
            // flow then feeds the layout below.
            LaunchedEffect(Unit) {
                translucency.enable { Translucency.apply(window) }
            }
            val translucent by translucency.translucent.collectAsState()

            SystemMacTheme(family = family, look = look, mono = mono) {
                // Changing state.language discards and rebuilds this subtree, so every string and
                // any remembered value inside the layout is created again in the new language.
                key(state.language) {
                    // The hit test sits on the full-size root box, so it sees every pointer event
                    // in the window.
                    Box(modifier = Modifier.fillMaxSize().titleBarHitTest(titleBar)) {
                        PrototypeLayout(
                            state = state,
                            titleBarInset = if (titleBar != null) TrafficLightsInset else 0.dp,
                            translucent = translucent,
                            onOpenSettings = openSettings,
                        )
                    }
                }
            }
        }

        // Closing the window sets settingsOpen to false, which drops this call from composition
        // and so removes the window; reopening goes through openSettings again.
        if (state.settingsOpen) {
            // The menu lambda gives the Settings window its own copy of the prototype menu bar,
            // bound to the same state and opener.
            SettingsWindow(
                null,
                bridge,
                settingsFocus,
                { state.settingsOpen = false },
                { },
                { PrototypeMenus(state = state, openSettings = { openSettings(null) }) },
            ) { titleBarInsetDp, translucent ->
                SystemMacTheme(family = family, look = look, mono = mono) {
                    // As in the main window, a language switch rebuilds the settings pane.
                    key(state.language) {
                        PrototypeSettingsPane(
                            state = state,
                            titleBar = titleBarInsetDp,
                            translucent = translucent,
                        )
                    }
                }
            }
        }
    }
}

/** Menu bar of the prototype: File (new recording, settings) and a Prototype menu that drives the
 *  fixture state — provider, programmed label, placement, language and reset. */
@Composable
private fun FrameWindowScope.PrototypeMenus(
    state: PrototypeState,
    openSettings: () -> Unit,
) {
    MenuBar {
        Menu(PrototypeStrings.MENU_FILE) {
            // New recording is disabled while state.recording is true and is bound to Cmd+N.
            Item(
                PrototypeStrings.NEW_MENU,
                enabled = !state.recording,
                shortcut = KeyShortcut(Key.N, meta = true),
                onClick = { state.openNew() },
            )
            Item(PrototypeStrings.MENU_SETTINGS, onClick = openSettings)
        }
        Menu(PrototypeStrings.MENU_PROTOTYPE) {
            // The method reference receives the new checked value, so connect decides what
            // toggling the provider does.
            CheckboxItem(
                PrototypeStrings.MENU_PROVIDER,
                checked = state.provider,
                onCheckedChange = state::connect,
            )
            Separator()
            // Each label item assigns the single state.label, so at most one of the pair shows as
            // selected.
            RadioButtonItem(
                PrototypeStrings.MENU_NOT_STARTED,
                selected = state.label == PlannedLabel.NOT_STARTED,
                onClick = { state.label = PlannedLabel.NOT_STARTED },
            )
            RadioButtonItem(
                PrototypeStrings.MENU_NO_TRANSCRIPT,
                selected = state.label == PlannedLabel.NO_TRANSCRIPT,
                onClick = { state.label = PlannedLabel.NO_TRANSCRIPT },
            )
            Separator()
            // Placement works the same way, with one radio pair over state.placement.
            RadioButtonItem(
                PrototypeStrings.MENU_TOP,
                selected = state.placement == PlannedPlacement.TOP,
                onClick = { state.placement = PlannedPlacement.TOP },
            )
            RadioButtonItem(
                PrototypeStrings.MENU_DAY,
                selected = state.placement == PlannedPlacement.CREATION_DAY,
                onClick = { state.placement = PlannedPlacement.CREATION_DAY },
            )
            Separator()
            // The language names are literals rather than PrototypeStrings entries, so each reads
            // the same whatever language is active.
            RadioButtonItem(
                text = "Português",
                selected = state.language == AppLanguage.PT_BR,
                onClick = { state.switchLanguage(AppLanguage.PT_BR) },
            )
            RadioButtonItem(
                text = "English",
                selected = state.language == AppLanguage.EN,
                onClick = { state.switchLanguage(AppLanguage.EN) },
            )
            Separator()
            // Reset is handed over as a method reference with no extra steps in the menu.
            Item(PrototypeStrings.MENU_RESET, onClick = state::reset)
        }
    }
}
