package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.tracked

// This file is an excerpt of the settings pane's file-level functions. It holds the
// remove-connection sheet, the About and Credits sections, and the bodies of some of the
// settings pane's slot contents. Members used here but declared in other parts:
//   private fun title(section: SettingsSection): String
//   private fun icon(section: SettingsSection): Glyph
//   @Composable private fun tint(section: SettingsSection): Color
//   @Composable private fun ConnectSheet(draft: ConnectionDraft, presenter: SettingsPresenter, hourTokens: Int?)
//   @Composable private fun removeSheetContent(connection: StoredConnection, presenter: SettingsPresenter)
//   @Composable private fun aboutContent(about: AboutInfo, c: MacPalette, openPrivacy: () -> Unit, openSupport: () -> Unit, openCredits: () -> Unit, sectionScope: ColumnScope)
//   @Composable private fun creditsContent(about: AboutInfo, sectionScope: ColumnScope)
@Composable
private fun ConnectSheetHost(
    draft: ConnectionDraft,
    presenter: SettingsPresenter,
    state: State<SettingsUiState>,
) {
    // hourTokens is read from state at this point so a change to it recomposes just the connect
    // sheet.
    ConnectSheet(
        draft = draft,
        presenter = presenter,
        hourTokens = state.value.hourTokens,
    )
}

@Composable
private fun RemoveSheet(connection: StoredConnection, presenter: SettingsPresenter) {
    // Cancelling the sheet goes through the presenter, which owns the pending removal.
    Sheet(
        title = SettingsStrings.removeTitle(connection.displayName),
        onCancel = presenter::cancelRemove,
        modifier = Modifier.testTag("settings-remove"),
    ) {
        removeSheetContent(connection, presenter)
    }
}

// ▸ ABOUT ────────────────────────────────────────────────────────────────────────────────────────

@Composable
private fun About(
    about: AboutInfo,
    onCredits: () -> Unit,
) {
    val c = Mac.colors
    val uriHandler = LocalUriHandler.current
    // Opening a link can fail (e.g. no browser); the failure is swallowed.
    val openPrivacyPolicy = tracked(ElementId.OPEN_PRIVACY_POLICY, remember<() -> Unit>(uriHandler, about) {
        { runCatching { uriHandler.openUri(about.privacyUrl) } }
    })
    // Keyed on uriHandler and about, so each link lambda is rebuilt only when the handler or the
    // about info changes, and a new supportUrl or privacyUrl is never served from a stale lambda.
    val openSupport = tracked(ElementId.OPEN_SUPPORT, remember<() -> Unit>(uriHandler, about) {
        { runCatching { uriHandler.openUri(about.supportUrl) } }
    })
    // Credits is tracked like the external links, but it stays in the app through onCredits.
    val openCredits = tracked(ElementId.OPEN_CREDITS, onCredits)

    SectionPage("settings-about") {
        // this is the section page's receiver scope, passed as sectionScope because aboutContent
        // is a plain function rather than a ColumnScope extension.
        aboutContent(about, c, openPrivacyPolicy, openSupport, openCredits, this)
    }
}

// ▸ CREDITS ──────────────────────────────────────────────────────────────────────────────────────
@Composable
private fun Credits(about: AboutInfo) {
    SectionPage("settings-credits") {
        creditsContent(about, this)
    }
}

/** A sidebar row's content: the section's icon, a gap, then its title on one line. */
@Composable
private fun RowScope.SectionRowContent(section: SettingsSection) {
    SidebarIcon(icon(section), tint(section))
    Spacer(Modifier.width(8.dp))
    // maxLines = 1 stops a long title from wrapping and making its row taller than the others.
    Label(title(section), Mac.type.body, ListRowDefaults.label, maxLines = 1)
}

@Composable
private fun SharingLogHost(
    timeFormat: TimeFormat,
    agentNames: Map<String, String>,
    presenter: SettingsPresenter,
    state: State<SettingsUiState>,
) {
    // Reading state.value here, not in the caller, means egress or filter changes recompose only
    // this host.
    SharingLog(
        state.value.egress,
        timeFormat,
        agentNames,
        state.value.egressFilter,
        presenter::setEgressFilter,
    )
}

private fun selectNoteTemplateGroup(presenter: SettingsPresenter, it: String) {
    presenter.select(SettingsSection.NOTE_TEMPLATE_GROUP)
}
