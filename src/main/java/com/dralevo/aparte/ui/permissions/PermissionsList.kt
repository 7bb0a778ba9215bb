/*
 * Renders the permission settings from the state that `PermissionsPresenter` exposes and sends
 * user actions back to it. Both composables collect `presenter.state` and recompose on every new
 * emission. The list triggers `refresh`, `check` and `toggle`. The revoke sheet appears only while
 * the state names a kind being revoked, and it resolves through `cancelRevoke` or `confirmRevoke`.
 * Private helpers map each permission kind and state to an icon, a tint and a status colour class.
 */
package com.dralevo.aparte.ui.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.Switch
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

/**
 * The permission rows: one [FormSection] holding a row per permission kind, each with a
 * [SidebarIcon] tile, title+detail, a status text and the fitting control. System Audio with an
 * unknown state (or while checking) gets a "Test" [PushButton]; any other known state gets a
 * [Switch]. The state is refreshed whenever the window focus changes.
 */
@Composable
fun PermissionsList(
    presenter: PermissionsPresenter,
    modifier: Modifier = Modifier,
) {
    // Everything below reads from this one snapshot, so a row's text, status and control always
    // come from the same emission.
    val state by presenter.state.collectAsState()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keying the effect on the focus flag restarts it each time the flag changes. `refresh`
    // therefore runs on first composition and again on every focus gain or loss, for example when
    // the window becomes active after the user changed a permission elsewhere.
    LaunchedEffect(windowFocused) {
        presenter.refresh()
    }

    FormSection(
        modifier.testTag("permissions"),
        footer = PermissionsStrings.INTRO,
    ) {
        // Rows follow the order of `state.rows`, and an empty list renders no rows.
        for (destination in state.rows) {
            val kind = destination.kind
            val title = PermissionsStrings.name(kind)
            // `listOfNotNull` drops a missing detail or note, so the joined text never has a stray
            // space. A detail "A" with a null note gives "A", and both present gives "A B".
            val detail = listOfNotNull(
                PermissionsStrings.detail(kind),
                PermissionsStrings.note(kind, destination.state, destination.note),
            ).joinToString(" ")
            // Computed once so the visible status text and the accessibility label always say the
            // same thing.
            val status = PermissionsStrings.state(destination.state, destination.checking)

            // The grouped modifier makes assistive tech announce the row as one element, for
            // example "title, status". The Test button stays visible but disabled while a check
            // runs or while `state.recording` is true, so a check cannot be started twice or
            // during recording.
            row(
                label = title,
                detail = detail,
                modifier =
                    Modifier.testTag(PermissionsTags.row(kind)).accessibilityGroup(
                        "$title, $status",
                    ),
                icon = {
                    SidebarIcon(
                        glyph = icon(kind),
                        tint = tint(kind),
                        size = 24.dp,
                    )
                },
                control = {
                    StatusText(
                        kind = statusKind(destination.state, destination.checking),
                        text = status,
                        style = Mac.type.callout,
                        maxLines = 1,
                    )
                    when {
                        // System Audio with an unknown state, or while checking, shows a "Test"
                        // button instead of a switch.
                        kind == PermissionKind.SYSTEM_AUDIO &&
                            (destination.state == PermissionState.UNKNOWN || destination.checking) ->
                            PushButton(
                                text = PermissionsStrings.TEST,
                                onClick = presenter::check,
                                modifier = Modifier.testTag(PermissionsTags.test(kind)),
                                enabled = !destination.checking && !state.recording,
                                element = ElementId.TEST_SYSTEM_AUDIO,
                            )
                        // Once the state is known, the switch shows whether it is granted.
                        destination.state != PermissionState.UNKNOWN -> {
                            // This branch is reached only when the first one failed, so a System
                            // Audio row here has a known state and no running check. A Microphone
                            // row whose state is UNKNOWN gets neither control, only the status
                            // text. `checked` is derived from state, so the switch moves only
                            // after the presenter emits a changed state, not on the tap itself.
                            Switch(
                                checked = destination.state == PermissionState.GRANTED,
                                onCheckedChange = { presenter.toggle(kind, it) },
                                label = "$title. ${PermissionsStrings.detail(kind)}",
                                modifier = Modifier.testTag(PermissionsTags.switch(kind)),
                                element =
                                    when (kind) {
                                        // This `when` is used as an expression over an enum with
                                        // no `else`, so adding a `PermissionKind` stops
                                        // compilation here, in `icon` and in `tint` until the new
                                        // kind is mapped.
                                        PermissionKind.MICROPHONE -> ElementId.TOGGLE_MICROPHONE
                                        PermissionKind.SYSTEM_AUDIO -> ElementId.TOGGLE_SYSTEM_AUDIO
                                    },
                            )
                        }
                        else -> Unit
                    }
                },
            )
        }
    }
}

/**
 * Confirmation sheet shown while a revoke is pending. Dismissing or cancelling calls
 * `cancelRevoke`; the settings button calls `confirmRevoke`.
 */
@Composable
fun PermissionsRevokeSheet(presenter: PermissionsPresenter) {
    val state by presenter.state.collectAsState()
    // Returns before composing anything when no revoke is pending, so the sheet exists only while
    // `revoking` is non-null.
    val kind = state.revoking ?: return
    val title = PermissionsStrings.revokeTitle(kind)

    // Dismissing the sheet and pressing Cancel both call `cancelRevoke`, so every way out except
    // Open Settings takes the same path.
    Sheet(
        title = title,
        onDismiss = presenter::cancelRevoke,
        modifier = Modifier.testTag("permissions-revoke"),
    ) {
        Heading(text = title, style = Mac.type.headline)
        Label(
            text = PermissionsStrings.revokeBody(kind),
            style = Mac.type.body,
            color = Mac.colors.secondaryLabel,
        )
        // `spacedBy` with `Alignment.End` packs the buttons against the right edge with 8dp gaps,
        // Cancel first and the prominent settings button last.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            PushButton(
                text = PermissionsStrings.CANCEL,
                onClick = presenter::cancelRevoke,
                element = ElementId.CANCEL,
            )
            PushButton(
                text = PermissionsStrings.OPEN_SETTINGS,
                onClick = presenter::confirmRevoke,
                prominent = true,
                element = ElementId.OPEN_SYSTEM_SETTINGS,
            )
        }
    }
}

private fun icon(kind: PermissionKind): Glyph =
    when (kind) {
        PermissionKind.MICROPHONE -> Glyph.MIC
        PermissionKind.SYSTEM_AUDIO -> Glyph.SPEAKER
    }

@Composable
private fun tint(kind: PermissionKind): Color =
    when (kind) {
        PermissionKind.MICROPHONE -> Mac.colors.red
        PermissionKind.SYSTEM_AUDIO -> Mac.colors.purple
    }

/**
 * The checks run in order, so `checking` wins over the state: a GRANTED permission being checked
 * shows WARNING, not SUCCESS. With `checking` false, DENIED gives ERROR, and UNKNOWN falls through
 * to WARNING.
 */
private fun statusKind(
    state: PermissionState,
    checking: Boolean,
): StatusKind =
    when {
        checking -> StatusKind.WARNING
        state == PermissionState.GRANTED -> StatusKind.SUCCESS
        state == PermissionState.DENIED -> StatusKind.ERROR
        else -> StatusKind.WARNING
    }
