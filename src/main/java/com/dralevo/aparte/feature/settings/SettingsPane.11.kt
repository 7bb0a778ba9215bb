package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.MacPalette

// Composables that lay out the About and Credits sections of the settings pane.
@Composable
private fun aboutPage(
    about: AboutInfo,
    c: MacPalette,
    openPrivacy: () -> Unit,
    openSupport: () -> Unit,
    openCredits: () -> Unit,
    sectionPage: ColumnScope,
) {
    // Each helper gets this section's receiver as formScope, so its rows land inside this
    // FormSection and not in a new one.
    FormSection { aboutFirstSection(about = about, c = c, formScope = this) }
    FormSection { aboutSecondSection(about = about, openPrivacy = openPrivacy, openSupport = openSupport, openCredits = openCredits, formScope = this) }
}

@Composable
private fun creditsPage(
    about: AboutInfo,
    sectionPage: ColumnScope,
) {
    // The intro section is always shown, so the page keeps content even when all three credit
    // lists are empty.
    FormSection {
        item { CreditsIntro() }
    }
    // Only headings that have at least one credit get a section.
    listOf(
        SettingsStrings.SPEECH_MODELS to about.models,
        SettingsStrings.COMPONENTS to about.components,
        SettingsStrings.LIBRARIES to about.libraries,
    ).filter { (_, credits) -> credits.isNotEmpty() }
        .forEach { (heading, credits) ->
            FormSection(title = heading) {
                // One row per credit, kept in list order.
                credits.forEach { credit ->
                    row(title = SettingsStrings.credit(credit), detail = credit.detail) {
                        CreditLinkIcon()
                    }
                }
            }
        }
}
