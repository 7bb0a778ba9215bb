package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextPromptSheet
import com.dralevo.aparte.ui.designsystem.TrackedSheet

// Sheet bodies for the account nickname prompt, the disconnect notice and the connect-account flow.
@Composable
internal fun nicknameTrackedSheet(account: Account, presenter: AccountsPresenter) {
    TrackedSheet(elementId = ElementId.ACCOUNT_NICKNAME) {
        // An account without a nickname opens with an empty field, and input is capped at 40
        // characters.
        TextPromptSheet(
            title = AccountsStrings.NICKNAME_TITLE,
            initialValue = account.nickname.orEmpty(),
            confirmLabel = AccountsStrings.SAVE,
            onConfirm = presenter::setNickname,
            onDismiss = { presenter.dismiss() },
            modifier = Modifier.testTag("accounts-nickname"),
            caption = AccountsStrings.NICKNAME_DESCRIPTION,
            prefix = account.email,
            prefixCaption = AccountsStrings.NICKNAME_CAPTION,
            maxLength = 40,
            element = ElementId.ACCOUNT_NICKNAME,
        )
    }
}

@Composable
internal fun noticeTrackedSheet(notice: DisconnectNotice, presenter: AccountsPresenter) {
    // The notice sheet is tracked under the same element id as its OK action.
    TrackedSheet(elementId = ElementId.ACCOUNT_NOTICE_OK) { NoticeSheet(notice, presenter) }
}

/**
 * RowScope receiver: the buttons are placed in the caller's row, in the order emitted here.
 */
@Composable
private fun RowScope.connectAccountSheetContent(presenter: AccountsPresenter, flow: ConnectFlow) {
    // Cancel comes first and is shown in every phase, ahead of the phase's own buttons.
    PushButton(
        label = AccountsStrings.CANCEL,
        onClick = { presenter.cancelConnect() },
        element = ElementId.CANCEL,
    )
    when (flow.phase) {
        ConnectPhase.CONSENT ->
            PushButton(
                label = AccountsStrings.CONTINUE,
                onClick = { presenter.continueToBrowser() },
                prominent = true,
                modifier = Modifier.testTag("accounts-continue"),
                element = ElementId.ACCOUNT_CONTINUE_BROWSER,
            )

        ConnectPhase.WAITING -> {
            // Nothing to copy or reopen until a connect link exists.
            val linkReady = flow.url != null
            PushButton(
                label = AccountsStrings.COPY_LINK,
                onClick = { presenter.copyConnectLink() },
                enabled = linkReady,
                element = ElementId.ACCOUNT_COPY_LINK,
            )
            PushButton(
                label = AccountsStrings.REOPEN,
                onClick = { presenter.reopenBrowser() },
                prominent = true,
                enabled = linkReady,
                element = ElementId.ACCOUNT_REOPEN_BROWSER,
            )
        }

        // No phase button while calendars are chosen, so Cancel is the only one in the row.
        ConnectPhase.CALENDARS -> Unit

        ConnectPhase.FAILED -> {
            // The copy-request button appears only for an ADMIN_APPROVAL failure; Try again is
            // shown for every failure.
            if (flow.error == AccountError.ADMIN_APPROVAL) {
                PushButton(
                    label = AccountsStrings.COPY_REQUEST,
                    onClick = { presenter.copyAdminApprovalRequest() },
                    element = ElementId.ACCOUNT_COPY_REQUEST,
                )
            }
            PushButton(
                label = AccountsStrings.TRY_AGAIN,
                onClick = { presenter.tryAgain() },
                prominent = true,
                element = ElementId.ACCOUNT_TRY_AGAIN,
            )
        }
    }
}
