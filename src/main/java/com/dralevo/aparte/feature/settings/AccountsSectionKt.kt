package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Brand
import com.dralevo.aparte.ui.designsystem.BrandLogo
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton

@Composable
fun AccountLogo(
    provider: AccountProvider,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
) {
    // Every provider other than GOOGLE gets the Microsoft logo.
    BrandLogo(
        brand = if (provider == AccountProvider.GOOGLE) Brand.GOOGLE else Brand.MICROSOFT,
        size = size,
        modifier = modifier,
    )
}

/** Adds one row per connected account. */
private fun FormScope.addAccountRows(
    state: State<AccountsUiState>,
    presenter: AccountsPresenter,
) {
    // An empty account list adds no items.
    state.value.accounts.forEach { account ->
        item { AccountRow(account, state.value, presenter) }
    }
}

/** Adds the "unsupported" notice. */
private fun FormScope.addUnsupportedNotice(c: MacPalette) {
    item { FormContent { Label(AccountsStrings.UNSUPPORTED, Mac.type.body, c.secondaryLabel) } }
}

/** Adds the "unavailable" notice. */
private fun FormScope.addUnavailableNotice(c: MacPalette) {
    item { FormContent { Label(AccountsStrings.UNAVAILABLE, Mac.type.body, c.secondaryLabel) } }
}

/** Adds a connect row for each available provider; connecting is only enabled while no account is connected. */
private fun FormScope.addConnectRows(
    state: State<AccountsUiState>,
    presenter: AccountsPresenter,
) {
    // Rows follow the declaration order of AccountProvider, not the order of `available`, and a
    // provider listed twice in `available` still gets one row. As with the logo, any provider
    // other than GOOGLE gets the Microsoft test tag and analytics id.
    AccountProvider.entries.filter { state.value.available.contains(it) }.forEach { provider ->
        row(
            label = AccountsStrings.connect(provider),
            sublabel = if (provider == AccountProvider.MICROSOFT) AccountsStrings.MICROSOFT_DETAIL else null,
            modifier = Modifier.testTag(
                if (provider == AccountProvider.GOOGLE) "accounts-connect-google"
                else "accounts-connect-microsoft",
            ),
            leading = { AccountLogo(provider) },
        ) {
            // Enabled only while no account is connected, so no second connection can be started
            // here while one exists.
            PushButton(
                AccountsStrings.connect(provider),
                { presenter.startConnect(provider) },
                enabled = state.value.accounts.isEmpty(),
                analyticsId = if (provider == AccountProvider.GOOGLE) ElementId.ACCOUNT_CONNECT_GOOGLE
                else ElementId.ACCOUNT_CONNECT_MICROSOFT,
            )
        }
    }
}
