package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

// Body of the connect-account sheet: the provider header, then the content for the current phase.
@Composable
private fun ConnectFlow.Body(title: String, c: MacPalette) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountLogo(provider = provider, size = 22.dp)
        Heading(title, Mac.type.headline)
    }
    when (phase) {
        ConnectPhase.CONSENT -> {
            // Each pair is a heading and its body, shown in this order. The Google-only note is
            // null for other providers, and listOfNotNull drops it so no trailing space is joined.
            val rows = listOf(
                AccountsStrings.READS to AccountsStrings.READS_BODY,
                AccountsStrings.WHERE to AccountsStrings.WHERE_BODY,
                AccountsStrings.WHEN to AccountsStrings.WHEN_BODY,
                AccountsStrings.NEVER to AccountsStrings.NEVER_BODY,
                AccountsStrings.NEXT to listOfNotNull(
                    AccountsStrings.NEXT_BODY,
                    AccountsStrings.GOOGLE_UNVERIFIED.takeIf { provider == AccountProvider.GOOGLE },
                ).joinToString(" "),
            )
            rows.forEach { (heading, body) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Label(heading, Mac.type.headline)
                    Label(body, Mac.type.callout, color = c.secondaryLabel)
                }
            }
        }

        // The test tag lets UI tests find this block, so renaming it affects any lookup by that
        // tag.
        ConnectPhase.WAITING -> Column(
            modifier = Modifier.testTag("accounts-waiting"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Label(AccountsStrings.WAITING_TITLE, Mac.type.headline)
            Label(AccountsStrings.WAITING_BODY, Mac.type.callout, color = c.secondaryLabel)
            if (copied) StatusText(StatusKind.SUCCESS, AccountsStrings.COPIED)
        }

        ConnectPhase.FAILED -> Column(
            modifier = Modifier.testTag("accounts-error"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A failed phase may carry no error; it falls back to AccountError.OTHER so a message
            // is always shown.
            StatusText(StatusKind.ERROR, AccountsStrings.error(error ?: AccountError.OTHER, provider))
            // Admin approval is needed: explain how to grant access and show the request text.
            if (error == AccountError.ADMIN_APPROVAL) {
                Label(AccountsStrings.adminHelp(provider), Mac.type.callout, color = c.secondaryLabel)
                Label(AccountsStrings.adminRequest(provider, clientId, adminUrl), Mac.type.caption, color = c.secondaryLabel)
                // The copied confirmation appears only with the admin request text, as that is the
                // text offered for copying here.
                if (copied) StatusText(StatusKind.SUCCESS, AccountsStrings.COPIED)
            }
        }

        // This phase adds nothing below the header, but the branch keeps the when covering every
        // phase.
        ConnectPhase.CALENDARS -> Unit
    }
}
