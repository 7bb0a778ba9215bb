package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton


/**
 * The body of the accounts section page: the connected accounts (or the note shown when
 * there are none, with the offline footnote when the network is down), then either the
 * accounts that can still be added or the reason none can, and finally a "sync now"
 * button with the time of the last pass.
 */
@Composable
private fun ColumnScope.accountsSection(
    state: State<AccountsUiState>,
    presenter: AccountsPresenter,
    c: MacPalette,
) {
    if (sectionState(state).accounts.isEmpty()) {
        FormSection {
            emptyAccountsForm()
        }
    } else {
        // The offline footnote is only attached when accounts exist; the empty form never shows
        // it.
        FormSection(
            footnote = if (sectionState(state).offline) AccountsStrings.NETWORK_NOTE else null,
        ) {
            offlineAccountsForm(state, presenter)
        }
    }

    // Lack of support is checked first, so the unsupported note wins even when the available list
    // is non-empty.
    if (!sectionState(state).supported) {
        FormSection {
            unsupportedAccountsForm(c)
        }
    } else if (sectionState(state).available.isEmpty()) {
        FormSection {
            noAccountsAvailableForm(c)
        }
    } else {
        // The title is dropped when no accounts are connected, since "add another" only reads
        // right once at least one account is listed above.
        FormSection(
            title = if (sectionState(state).accounts.isEmpty()) null else AccountsStrings.ADD_ANOTHER,
        ) {
            addAccountForm(state, presenter)
        }
    }

    // Syncing needs at least one account, so the whole section is skipped otherwise. A null
    // lastPassAt leaves the footnote out rather than showing a time.
    if (sectionState(state).accounts.isNotEmpty()) {
        FormSection(
            footnote = sectionState(state).lastPassAt?.let { AccountsStrings.ago(it, presenter.now) },
            trailing = {
                PushButton(
                    AccountsStrings.SYNC_NOW,
                    onClick = presenter::syncNow,
                    modifier = Modifier.testTag("accounts-sync-now"),
                    // Disabled while a sync is already running.
                    enabled = sectionState(state).syncing.isEmpty(),
                    element = ElementId.ACCOUNT_SYNC_NOW,
                )
            },
        ) {}
    }
}


/** The spoken description of one account row. */
private fun Modifier.accountRowSemantics(account: Account, status: String): Modifier =
    semantics { contentDescription = AccountsStrings.row(account, status) }


/** One account row's logo. */
@Composable
private fun accountRowLogo(account: Account) =
    AccountLogo(account.provider)


/** One account's status line, in orange when it needs attention. */
@Composable
private fun accountRowStatus(status: String, warning: Boolean, c: MacPalette) =
    Label(status, Mac.type.caption, if (warning) c.orange else c.secondaryLabel)
