package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

object ComposableSingletonsSettingsSections {
    /**
     * Success-kind status; the Form variants below each wrap one of these in FormContent.
     */
    internal val verifiedStatus: @Composable () -> Unit = {
        StatusText(
            StatusKind.SUCCESS,
            SettingsStrings.VERIFIED,
            Mac.type.body
        )
    }

    internal val verifiedForm: @Composable () -> Unit = {
        FormContent {
            verifiedStatus()
        }
    }

    /**
     * RowScope receiver, so only callable inside a Row. The test tag is a lookup key for UI tests,
     * so keep the string stable.
     */
    internal val usageLockedLabel: @Composable RowScope.() -> Unit = {
        Label(
            SettingsStrings.USAGE_ON,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.testTag("settings-usage-locked")
        )
    }

    /**
     * Passes no text style, so StatusText's default applies, unlike verifiedStatus which sets body
     * type.
     */
    internal val syncWrongStatus: @Composable () -> Unit = {
        StatusText(
            StatusKind.ERROR,
            SettingsStrings.SYNC_WRONG
        )
    }

    internal val syncWrongForm: @Composable () -> Unit = {
        FormContent {
            syncWrongStatus()
        }
    }

    /**
     * No explicit style, as with syncWrongStatus.
     */
    internal val cloudDeletedStatus: @Composable () -> Unit = {
        StatusText(
            StatusKind.SUCCESS,
            SettingsStrings.CLOUD_DELETED
        )
    }

    internal val cloudDeletedForm: @Composable () -> Unit = {
        FormContent {
            cloudDeletedStatus()
        }
    }

    internal val erasedStatus: @Composable () -> Unit = {
        StatusText(
            StatusKind.SUCCESS,
            SettingsStrings.ERASED
        )
    }

    internal val erasedForm: @Composable () -> Unit = {
        FormContent {
            erasedStatus()
        }
    }

    /**
     * Body type in secondary colour, matching usageLockedLabel's style.
     */
    internal val noVoicesLabel: @Composable () -> Unit = {
        Label(
            SettingsStrings.NO_VOICES,
            Mac.type.body,
            Mac.colors.secondaryLabel
        )
    }

    internal val noVoicesForm: @Composable () -> Unit = {
        FormContent {
            noVoicesLabel()
        }
    }
}
