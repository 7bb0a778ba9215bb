package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.UriHandler
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton

// Content helpers of the disconnect and notice sheets and the drawing helper of the calendar dot.
@Composable
private fun DisconnectSheetContent(title: String, account: Account) {
    Heading(title, Mac.type.headline)
    Label(AccountsStrings.disconnectBody(account.provider), Mac.type.body, Mac.colors.secondaryLabel)
}

// Button row of the notice sheet; failures to open the account page are ignored.
@Composable
private fun RowScope.NoticeSheetContent(page: String?, notice: DisconnectNotice, uri: UriHandler, presenter: AccountsPresenter) {
    // The page button appears only when a page exists and the notice is no longer pending.
    if (page != null && !notice.pending) {
        // The click lambda is rebuilt only when scope, handler or page changes, keeping its
        // identity across recompositions.
        PushButton(AccountsStrings.OPEN_ACCOUNT, remember(this, uri, page) { { runCatching { uri.openUri(page) } } }, elementId = ElementId.ACCOUNT_OPEN_PAGE)
    }
    PushButton(AccountsStrings.OK, remember(presenter) { presenter::dismissNotice }, prominent = true, elementId = ElementId.ACCOUNT_NOTICE_OK)
}

@Composable
private fun NoticeSheetNotice(notice: DisconnectNotice) {
    Label(AccountsStrings.notice(notice), Mac.type.body)
}

/**
 * Default arguments center the circle with radius half the smaller side, e.g. 8 for a 16×20 area.
 */
private fun calendarDotDraw(fill: Color, canvas: DrawScope) = canvas.drawCircle(fill)
