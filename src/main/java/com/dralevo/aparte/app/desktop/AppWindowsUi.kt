/*
 * Composables that open native desktop windows for the settings editors, the audit browser and the
 * measurements pane. The caller supplies the menu bar and theme as lambdas, so each window's menu
 * and styling come from outside and are applied inside that window. A window exists only while its
 * composable is composed. For the editors, that is while the matching presenter's state has a
 * non-null editing value. Close requests from the window or its menu go back to that presenter's
 * cancel or to the caller's onClose.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditKit
import com.dralevo.aparte.feature.audit.AuditStrings
import com.dralevo.aparte.feature.audit.AuditWindowContent
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.settings.AgentEditor
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.AgentsStrings
import com.dralevo.aparte.feature.settings.CustomizationEditor
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsStrings
import com.dralevo.aparte.feature.settings.MemoryEditor
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.MemoryStrings
import com.dralevo.aparte.feature.settings.NoteTemplateEditor
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesStrings
import com.dralevo.aparte.ui.designsystem.TrackedScreen

import java.awt.Dimension

/**
 * The settings editors rendered in their own native windows: a prompt customization,
 * a note template, the memory, and an agent each get an [EditorWindow] while their
 * presenter is editing. Each wraps the same editor content used elsewhere
 * ([com.dralevo.aparte.feature.settings.CustomizationEditor],
 * [com.dralevo.aparte.feature.settings.NoteTemplateEditor],
 * [com.dralevo.aparte.feature.settings.MemoryEditor],
 * [com.dralevo.aparte.feature.settings.AgentEditor]).
 *
 * Closing a window cancels the matching presenter's edit.
 */
@Composable
fun SettingsEditorWindows(
    customizations: CustomizationsPresenter,
    templates: NoteTemplatesPresenter,
    memory: MemoryPresenter,
    agents: AgentsPresenter,
    toProviders: () -> Unit,
    menuBar: @Composable (FrameWindowScope, WindowState, () -> Unit) -> Unit,
    theme: @Composable (@Composable () -> Unit) -> Unit,
) {
    // Each state flow is collected so that when a presenter's editing value becomes null, the next
    // recomposition drops that editor's window.
    val customizationState by customizations.state.collectAsState()
    val templateState by templates.state.collectAsState()
    val memoryState by memory.state.collectAsState()
    val agentState by agents.state.collectAsState()

    // Customization editor.
    customizationState.editing?.let { editor ->
        key("customization-editor") {
            // The same cancel reference is used for the window close request and the menu bar's
            // close action, so both cancel the edit.
            EditorWindow(
                title = CustomizationsStrings.editTitle(editor.kind, editor.name),
                focusRequests = customizationState.focus,
                onClose = customizations::cancel,
                menuBar = { state -> menuBar(this, state, customizations::cancel) },
            ) {
                // The editor receives the whole presenter rather than the snapshot collected here,
                // so it reads and changes state through the presenter.
                theme { CustomizationEditor(customizations, toProviders) }
            }
        }
    }

    // Note-template editor; a new template (no original id) gets the untitled title.
    templateState.editing?.let { editor ->
        key("note-template-editor") {
            // For a template without an original id the let yields null, so editTitle receives
            // null: an existing template named Daily passes "Daily", while a new one passes null.
            EditorWindow(
                title = NoteTemplatesStrings.editTitle(editor.originalId?.let { editor.name }),
                focusRequests = templateState.focus,
                onClose = templates::cancel,
                menuBar = { state -> menuBar(this, state, templates::cancel) },
            ) {
                theme { NoteTemplateEditor(templates, toProviders) }
            }
        }
    }

    // Memory editor.
    memoryState.editing?.let {
        // Each window sits under its own constant key, so opening or closing one editor does not
        // shift another editor's positional identity and remembered window state.
        key("memory-editor") {
            // The memory editing value itself is not read here; the title is the fixed
            // MemoryStrings.EDIT_TITLE.
            EditorWindow(
                title = MemoryStrings.EDIT_TITLE,
                focusRequests = memoryState.focus,
                onClose = memory::cancel,
                menuBar = { state -> menuBar(this, state, memory::cancel) },
            ) {
                theme { MemoryEditor(memory, toProviders) }
            }
        }
    }

    // Agent editor.
    agentState.editing?.let { form ->
        key("agent-editor") {
            // The title uses the name from agentState.original, not from the form being edited,
            // together with the form's id.
            EditorWindow(
                title = AgentsStrings.title(form.id, agentState.original?.name),
                focusRequests = agentState.focus,
                onClose = agents::cancel,
                menuBar = { state -> menuBar(this, state, agents::cancel) },
            ) {
                theme { AgentEditor(agents, toProviders) }
            }
        }
    }
}

/**
 * The audit browser in its own native window. Installs a custom title bar of
 * [com.dralevo.aparte.feature.audit.AuditKit]'s header height via [TitleBars.install]
 * and renders [com.dralevo.aparte.feature.audit.AuditWindowContent] beneath it, wired
 * to the optional chat, copy, folder browser and export handlers.
 */
@Composable
fun AuditWindow(
    browser: AuditBrowser,
    timeFormat: TimeFormat,
    focusRequests: Int,
    onClose: () -> Unit,
    menuBar: @Composable (FrameWindowScope, WindowState, () -> Unit) -> Unit,
    theme: @Composable (@Composable () -> Unit) -> Unit,
    chat: AuditChatPresenter? = null,
    copy: (String) -> Unit = {},
    folders: FolderMemoryBrowser? = null,
    onExport: (() -> Unit)? = null,
) {
    // rememberWindowState keeps the window state across recompositions, so 1280 by 860 dp is only
    // the starting size.
    val windowState = rememberWindowState(size = DpSize(1280.dp, 860.dp))
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = AuditStrings.WINDOW,
    ) {
        // The effect is keyed on the focus counter, so it runs once when the window first appears
        // and again each time the counter changes, raising this window instead of opening another.
        LaunchedEffect(focusRequests) { window.toFront() }
        // onClose is passed as the menu bar's close action, matching the window's own close
        // request.
        menuBar(this, windowState, onClose)
        // This remember has no keys, so the minimum size, in AWT units via Dimension, is assigned
        // once for this window's composition.
        remember { window.minimumSize = Dimension(1040, 600) }
        // Custom title bar; the traffic-light inset only applies when it was installed.
        val titleBar = remember { TitleBars.install(window, AuditKit.Header.value) }
        // The theme is applied inside the Window block so the window's content is styled by the
        // caller's theme.
        theme {
            TrackedScreen(ScreenId.AUDIT) {
                // The same titleBar value returned by TitleBars.install is handed to
                // titleBarHitTest, and the content is anchored at the top start.
                Box(modifier = Modifier.fillMaxSize().titleBarHitTest(titleBar), contentAlignment = Alignment.TopStart) {
                    // When install returned null, the lights inset is 0.dp so the content is not
                    // shifted for the window controls; otherwise it is AuditKit.Lights.
                    AuditWindowContent(
                        browser,
                        timeFormat,
                        lights = if (titleBar != null) AuditKit.Lights else 0.dp,
                        chat = chat,
                        copy = copy,
                        onExport = onExport,
                        folders = folders,
                    )
                }
            }
        }
    }
}

/**
 * The measurements pane in its own native window with a plain native title bar.
 */
@Composable
fun MeasurementsWindow(
    measurements: Measurements,
    probe: ProcessProbe,
    onClose: () -> Unit,
    menuBar: @Composable (FrameWindowScope, WindowState, () -> Unit) -> Unit,
    theme: @Composable (@Composable () -> Unit) -> Unit,
) {
    // The starting size here is 860 by 640 dp, and unlike the audit window no minimum size is set.
    val windowState = rememberWindowState(size = DpSize(860.dp, 640.dp))
    Window(onCloseRequest = onClose, state = windowState, title = MeasurementsStrings.TITLE) {
        // The menu bar's close action is the same onClose used for the window close request.
        menuBar(this, windowState, onClose)
        theme {
            // The screen is tracked under ScreenId.MEASUREMENTS, separate from the audit window's
            // ScreenId.AUDIT.
            TrackedScreen(ScreenId.MEASUREMENTS) {
                MeasurementsPane(measurements, probe)
            }
        }
    }
}
