package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Sheet

/** Sheet for choosing the calendars of the account being connected. */
@Composable
private fun CalendarsSheet(
    flow: ConnectFlow,
    presenter: AccountsPresenter,
) {
    val colors = Mac.colors
    Sheet(
        title = AccountsStrings.CALENDARS_TITLE,
        onDismiss = presenter::finishCalendars,
        modifier = Modifier.testTag("accounts-calendars"),
        actions = {
            calendarsSheetLambda1(presenter, this)
        },
    ) {
        calendarsSheetLambda2(flow, colors, presenter)
    }
}

/** Confirms disconnecting an account. */
@Composable
private fun DisconnectSheet(
    account: Account,
    presenter: AccountsPresenter,
) {
    // Built once so the sheet title and its body show the same text.
    val title = AccountsStrings.disconnectTitle(account)
    Sheet(
        title = title,
        onDismiss = presenter::cancelDisconnect,
        modifier = Modifier.testTag("accounts-disconnect"),
        actions = {
            disconnectSheetLambda1(presenter, this)
        },
    ) {
        disconnectSheetLambda2(title, account)
    }
}

/** Shows a disconnect notice, with a link to the account's page. */
@Composable
private fun NoticeSheet(
    notice: DisconnectNotice,
    presenter: AccountsPresenter,
) {
    // Read during composition and handed to the actions.
    val uri = LocalUriHandler.current
    val page = AccountsStrings.accountPage(notice)
    val disconnect = AccountsStrings.DISCONNECT
    Sheet(
        title = disconnect,
        onDismiss = presenter::dismissNotice,
        modifier = Modifier.testTag("accounts-notice"),
        actions = {
            noticeSheetLambda1(page, notice, uri, presenter, this)
        },
    ) {
        noticeSheetLambda2(notice)
    }
}

/** A calendar's colour dot, in the accent colour when the colour can't be parsed. */
@Composable
fun CalendarDot(
    color: String?,
    size: Dp = 10.dp,
) {
    // Both a missing colour and an unparsable one fall back to the accent, so the dot is always
    // drawn.
    val fill = parseColor(color) ?: Mac.colors.accent
    Canvas(Modifier.size(size)) {
        calendarDotDraw(fill, this)
    }
}

/** A CSS colour like `#2e7dd1` as a [Color], or null when it is missing or not six hex digits. */
fun parseColor(hex: String?): Color? {
    if (hex == null) return null
    // The leading "#" is optional, and only one is stripped; any other length, such as a
    // three-digit shorthand, yields null.
    val digits = hex.removePrefix("#").takeIf { it.length == 6 } ?: return null
    // Six hex digits give only RGB, so the alpha byte is forced to fully opaque; "#2e7dd1" becomes
    // 0xFF2E7DD1.
    return digits.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}
