package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton

// Action row of the calendars sheet.
@Composable
private fun RowScope.CalendarsSheetActions(presenter: AccountsPresenter) {
    PushButton(
        label = AccountsStrings.DONE,
        onClick = presenter::finishCalendars,
        default = true,
        testTag = ElementId.ACCOUNT_CALENDARS_DONE,
    )
}

// Body of the calendars sheet: title, account e-mail and one checkbox per calendar.
@Composable
private fun CalendarsSheetList(flow: ConnectFlow, palette: MacPalette, presenter: AccountsPresenter) {
    Heading(text = AccountsStrings.CALENDARS_TITLE, font = Mac.type.headline)

    val account = flow.account

    // With no account the e-mail line is skipped and the rest of the sheet still renders.
    if (account != null) {
        Label(text = account.email, font = Mac.type.callout, color = palette.secondaryLabel)
    }

    Label(text = AccountsStrings.CALENDARS_BODY, font = Mac.type.callout, color = palette.secondaryLabel)

    HorizontalDivider()

    when {
        // Must stay ahead of the plain empty check: while the list is empty and still loading,
        // this shows the loading text instead of the no-calendars text. Once any calendars exist
        // they are listed, even if loading is still true.
        flow.calendars.isEmpty() && flow.loading -> Label(
            text = AccountsStrings.LOADING,
            font = Mac.type.callout,
            color = palette.secondaryLabel,
        )
        // Reached only when the list is empty and nothing is loading.
        flow.calendars.isEmpty() -> Label(
            text = AccountsStrings.NO_CALENDARS,
            font = Mac.type.callout,
            color = palette.secondaryLabel,
        )
        else -> flow.calendars.forEach { calendar ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CalendarDot(calendar.color)
                // Toggling and the test tag both go by remoteId, so each row is addressed by its
                // remote id, not its position or name.
                Checkbox(
                    checked = calendar.selected,
                    onCheckedChange = { presenter.toggleCalendar(calendar.remoteId) },
                    label = calendar.name,
                    modifier = Modifier.testTag(AccountsTags.calendar(calendar.remoteId)),
                    elementId = ElementId.TOGGLE_ACCOUNT_CALENDAR,
                )
            }
        }
    }
}

// ----- Disconnect confirmation -----

@Composable
private fun RowScope.DisconnectSheetActions(presenter: AccountsPresenter) {
    PushButton(
        label = AccountsStrings.CANCEL,
        onClick = presenter::cancelDisconnect,
        testTag = ElementId.CANCEL,
    )
    // The confirming action is the default button and is marked destructive. Cancel sits before it
    // in the row.
    PushButton(
        label = AccountsStrings.DISCONNECT,
        onClick = presenter::confirmDisconnect,
        default = true,
        destructive = true,
        testTag = ElementId.ACCOUNT_DISCONNECT,
    )
}
