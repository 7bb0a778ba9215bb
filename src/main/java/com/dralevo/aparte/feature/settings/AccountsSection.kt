package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.accounts.Provider
import com.dralevo.aparte.ui.designsystem.AppSpinner
import com.dralevo.aparte.ui.designsystem.CardGroup
import com.dralevo.aparte.ui.designsystem.CoreIcons
import com.dralevo.aparte.ui.designsystem.Divider
import com.dralevo.aparte.ui.designsystem.EmptyHero
import com.dralevo.aparte.ui.designsystem.FormRow
import com.dralevo.aparte.ui.designsystem.InfoCard
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuAction
import com.dralevo.aparte.ui.designsystem.RowMenu
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.SheetButton
import com.dralevo.aparte.ui.designsystem.Spacing

private const val NICKNAME_LENGTH = 40

@Composable
fun AccountsSection(presenter: AccountsPresenter) {
    val state by presenter.state.collectAsState()
    val c = Mac.colors
    SectionPage("settings-accounts") {
        Text(AccountsStrings.PageTitle, style = Mac.type.largeTitle, color = c.textPrimary)
        state.error?.let { error ->
            InfoCard(error) {
                Box(
                    modifier = Modifier
                        .testTag("accounts-error")
                        .semantics {
                            // Assigning both the description and the tag as a resource id makes
                            // the error card findable by automation through either one.
                            contentDescription = "accounts-error"
                            testTagsAsResourceId = true
                        },
                )
            }
        }
        Text(
            AccountsStrings.NOTE,
            style = Mac.type.footnote,
            color = c.textSecondary,
            modifier = Modifier.testTag("accounts-note"),
        )
        // Loading is checked before emptiness, so an empty list that is still loading shows the
        // spinner, not the empty hero.
        when {
            state.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                AppSpinner(size = Mac.metrics.spinnerSmall, modifier = Modifier.testTag("accounts-loading"))
                Spacer(Modifier.width(Spacing.sm))
                Text(AccountsStrings.LOADING, style = Mac.type.body, color = c.textSecondary)
            }
            // The empty-state action always starts a Gmail connection.
            state.accounts.isEmpty() -> EmptyHero(
                icon = SettingsIcons.Accounts,
                title = AccountsStrings.EMPTY_TITLE,
                body = AccountsStrings.EMPTY_BODY,
                action = "Connect account",
                onAction = {
                    presenter.beginConnect(Provider.Gmail)
                },
            )
            else -> CardGroup {
                state.accounts.forEachIndexed { index, account ->
                    if (index > 0) Divider()
                    AccountRow(account, state, presenter)
                }
            }
        }
    }
}

@Composable
private fun AccountRow(
    account: Account,
    state: AccountsUiState,
    presenter: AccountsPresenter,
) {
    val c = Mac.colors
    // The status text depends on selection, sync membership and presenter.now, so it changes
    // whenever any of these change.
    val status = AccountsStrings.status(account, state.selected(account.uid), account.uid in state.syncing, presenter.now)
    // Every state other than ACTIVE, not just one failure state, turns the status text to the
    // warning colour.
    val warning = account.state != AccountState.ACTIVE
    FormRow(
        label = account.label,
        description = listOfNotNull(
            account.email.takeIf { account.nickname != null },
            account.displayName,
            AccountsStrings.type(account),
        ).joinToString(" · "),
        modifier = Modifier
            .testTag("accounts-account")
            .semantics(mergeDescendants = true) {
                // mergeDescendants turns the whole row into one accessibility node, so label and
                // status are read together.
                contentDescription = "Account ${account.label}, $status"
                testTagsAsResourceId = true
            },
        leading = { AccountBadge(account) },
        trailing = {
            Text(
                status,
                style = Mac.type.callout,
                color = if (warning) c.warning else c.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                modifier = Modifier
                    .width(88.dp)
                    .testTag("accounts-status"),
            )
        },
    ) {
        RowMenu(
            state = this,
            actions = listOf(
                MenuAction(
                    title = AccountsStrings.RENAME,
                    icon = CoreIcons.Edit,
                    identifier = "accounts-rename",
                    onClick = {
                        presenter.beginRename(account.uid)
                    },
                ),
                MenuAction(
                    title = AccountsStrings.RECONNECT,
                    icon = CoreIcons.Refresh,
                    identifier = "accounts-reconnect",
                    onClick = {
                        presenter.reconnect(account.uid)
                    },
                ),
                MenuAction(
                    title = AccountsStrings.DISCONNECT,
                    icon = CoreIcons.Disconnect,
                    identifier = "accounts-disconnect",
                    destructive = true,
                    onClick = {
                        presenter.beginDisconnect(account)
                    },
                ),
            ),
        )
    }
}

@Composable
fun AccountSheets(presenter: AccountsPresenter) {
    val state by presenter.state.collectAsState()
    // Each sheet shows whenever its field is non-null. They are not exclusive here, so several can
    // be composed at once in this order.
    state.connect?.let { flow ->
        Scrim {
            ConnectAccountSheet(flow, presenter)
        }
    }
    state.disconnecting?.let { account ->
        Scrim {
            DisconnectAccountSheet(account, presenter)
        }
    }
    state.naming?.let { account ->
        Scrim {
            RenameAccountSheet(account, presenter)
        }
    }
    state.notice?.let { notice ->
        Scrim {
            DisconnectNoticeSheet(notice, presenter)
        }
    }
}

@Composable
private fun ConnectAccountSheet(flow: ConnectFlow, presenter: AccountsPresenter) {
    val c = Mac.colors
    // The reconnect title reuses the menu label with its trailing ellipsis removed.
    val title = if (flow.reconnect != null) AccountsStrings.RECONNECT.removeSuffix("…") else AccountsStrings.connect(flow.provider)
    // Keyed on presenter, the same cancel lambda is kept across recompositions and shared by
    // onDismiss and the footer button.
    val cancel = remember(presenter) { presenter::cancelConnect }
    Sheet(
        title = title,
        onDismiss = cancel,
        modifier = Modifier.testTag("accounts-sheet"),
        footer = {
            if (!flow.connecting) {
                if (flow.failed != null) {
                    SheetButton(
                        "Retry",
                        identifier = "accounts-retry",
                    ) {
                        // Retry passes the same provider and reconnect target, so a retried
                        // reconnect stays a reconnect and does not become a new connection.
                        presenter.beginConnect(flow.provider, reconnect = flow.reconnect)
                    }
                    Spacer(Modifier.width(Spacing.xs))
                }
                SheetButton(
                    if (flow.failed != null) "Close" else "Cancel",
                    identifier = "accounts-connect-cancel",
                    onClick = cancel,
                )
            }
        },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Connecting takes precedence over failure: the failure text appears only once
            // connecting is false, even if a failure is still recorded.
            if (flow.connecting) {
                AppSpinner(modifier = Modifier.testTag("accounts-connecting"))
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    AccountsStrings.CONNECTING,
                    style = Mac.type.body,
                    color = c.textSecondary,
                    modifier = Modifier.testTag("accounts-browser-hint"),
                )
            } else {
                flow.failed?.let { reason ->
                    Text(reason, style = Mac.type.body, color = c.danger, modifier = Modifier.testTag("accounts-error"))
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        AccountsStrings.ConnectFailed,
                        style = Mac.type.callout,
                        color = c.textSecondary,
                        modifier = Modifier.testTag("accounts-connect-failed"),
                    )
                }
            }
        }
    }
}
