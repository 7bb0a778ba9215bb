package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * Shared single instances; the credits line uses callout type, not the body type of the other
 * sections' labels.
 */
object ComposableSingletonsSettingsPane {
    /**
     * Info line in the Credits section.
     */
    internal val creditsIntroLabel: @Composable () -> Unit = {
        Label(
            SettingsStrings.CREDITS_INTRO,
            Mac.type.callout,
            Mac.colors.secondaryLabel
        )
    }

    /**
     * creditsIntroLabel wrapped in FormContent.
     */
    internal val creditsIntroForm: @Composable () -> Unit = {
        FormContent {
            creditsIntroLabel()
        }
    }

    // Row content that draws nothing.
    internal val emptyRow: @Composable RowScope.() -> Unit = {
    }
}
