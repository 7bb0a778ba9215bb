package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet

@Composable
private fun RowScope.AccountRowActions(account: Account, presenter: AccountsPresenter) {
    when (account.state) {
        // Reconnect and Allow both rerun startConnect with the existing account; only the label
        // and analytics element id differ.
        AccountState.RECONNECT -> PushButton(
            AccountsStrings.RECONNECT,
            onClick = { presenter.startConnect(account.provider, account) },
            elementId = ElementId.ACCOUNT_RECONNECT,
        )
        AccountState.NO_CALENDAR_ACCESS -> PushButton(
            AccountsStrings.ALLOW,
            onClick = { presenter.startConnect(account.provider, account) },
            elementId = ElementId.ACCOUNT_ALLOW_CALENDAR,
        )
        // These states add no repair button. The when has no else branch, so a new AccountState
        // must be handled here.
        AccountState.ACTIVE, AccountState.NO_MAILBOX -> Unit
    }
    // NO_MAILBOX accounts get no calendar chooser. Every other state shows it, including the two
    // repair states above.
    if (account.state != AccountState.NO_MAILBOX) {
        PushButton(
            AccountsStrings.CALENDARS_BUTTON,
            onClick = { presenter.chooseCalendars(account) },
            elementId = ElementId.ACCOUNT_CHOOSE_CALENDARS,
        )
    }
    // Nickname and Disconnect appear for every state.
    PushButton(
        AccountsStrings.NICKNAME_BUTTON,
        onClick = { presenter.startNickname(account) },
        elementId = ElementId.ACCOUNT_NICKNAME,
    )
    PushButton(
        AccountsStrings.DISCONNECT_BUTTON,
        onClick = { presenter.startDisconnect(account) },
        elementId = ElementId.ACCOUNT_DISCONNECT,
    )
}

@Composable
private fun AccountFlowSheet(flow: ConnectFlow, presenter: AccountsPresenter) {
    // The calendars phase shows the calendar picker; every other phase shows the connect sheet.
    if (flow.phase == ConnectPhase.CALENDARS) {
        // containerId is null when the flow carries no account.
        TrackedScreen(ScreenId.ACCOUNT_CALENDARS, containerId = flow.account?.uid) {
            CalendarsSheet(flow, presenter)
        }
    } else {
        TrackedScreen(ScreenId.ACCOUNT_CONNECT, containerId = flow.provider) {
            ConnectAccountSheet(flow, presenter)
        }
    }
}

@Composable
private fun DisconnectSheetHost(
    account: Account,
    presenter: AccountsPresenter,
) {
    // Disconnect confirmation, tracked as a sheet.
    TrackedSheet(ElementId.ACCOUNT_DISCONNECT) {
        DisconnectSheet(account, presenter)
    }
}
