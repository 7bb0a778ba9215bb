/*
 * Holds two reusable composable lambdas for security settings: one draws the encrypted label in
 * body type, the other wraps that label in form content.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable

import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

object ComposableSingletonsSecuritySettings {
    internal val encryptedLabel: @Composable () -> Unit = {
        Label(
            SecuritySettingsStrings.ENCRYPTED,
            Mac.type.body
        )
    }

    internal val encryptedForm: @Composable () -> Unit = {
        FormContent {
            // Reuses the label lambda, so both show the same text and style.
            encryptedLabel()
        }
    }
}
