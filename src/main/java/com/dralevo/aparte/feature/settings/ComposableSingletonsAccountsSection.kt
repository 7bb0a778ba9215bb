package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable

import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * Values here are built once with the object, so every caller shares one lambda instance.
 */
object ComposableSingletonsAccountsSection {
    internal val introLabel: @Composable () -> Unit = {
        Label(
            AccountsStrings.INTRO,
            Mac.type.body
        )
    }

    /**
     * Wraps introLabel in FormContent; use introLabel itself where that wrapper isn't wanted.
     */
    internal val introForm: @Composable () -> Unit = {
        FormContent {
            introLabel()
        }
    }
}
