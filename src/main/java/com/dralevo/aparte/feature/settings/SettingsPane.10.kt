package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton

/** The body of the remove-confirmation sheet. */
@Composable
private fun removeSheetContent(connection: StoredConnection, presenter: SettingsPresenter) {
    // The title names the specific connection being removed.
    Heading(SettingsStrings.removeTitle(connection.displayName), font = Mac.type.headline)
    Label(SettingsStrings.REMOVE_BODY, color = Mac.colors.secondaryLabel, font = Mac.type.body)
    // spacedBy with Alignment.End packs both buttons against the trailing edge with 8dp between
    // them. Declaration order therefore puts Remove rightmost.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        PushButton(
            SettingsStrings.CANCEL,
            onClick = presenter::removeSheetCancel,
            element = ElementId.CANCEL,
        )
        PushButton(
            SettingsStrings.REMOVE,
            onClick = presenter::removeSheetRemove,
            destructive = true,
            isDefault = true,
            element = ElementId.REMOVE_PROVIDER,
        )
    }
}

/** About row: app name, version and intro. */
private fun FormScope.aboutItem(about: AboutInfo, c: MacPalette) {
    item {
        FormContent {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Label("Aparte", font = Mac.type.title3)
                Label(SettingsStrings.version(about.version), color = c.secondaryLabel, font = Mac.type.callout)
                Label(SettingsStrings.ABOUT_INTRO, color = c.secondaryLabel, font = Mac.type.callout)
            }
        }
    }
}

/** The About links; privacy and support appear only when their URL is set. */
private fun FormScope.aboutLinks(
    about: AboutInfo,
    openPrivacy: () -> Unit,
    openSupport: () -> Unit,
    openCredits: () -> Unit,
) {
    // isNotBlank hides the link for an empty or whitespace-only URL, so a blank privacy URL never
    // produces a link to nowhere.
    if (about.privacyUrl.isNotBlank()) {
        link(
            SettingsStrings.PRIVACY_POLICY,
            Modifier.testTag("settings-about-privacy-policy"),
            onClick = openPrivacy,
        )
    }
    // Same rule as privacy: a blank support URL leaves the link out.
    if (about.supportUrl.isNotBlank()) {
        link(SettingsStrings.SUPPORT, Modifier.testTag("settings-about-support"), onClick = openSupport)
    }
    // Credits has no URL check, so it always appears and is always the last link.
    link(SettingsStrings.CREDITS, Modifier.testTag("settings-about-credits"), onClick = openCredits)
}
