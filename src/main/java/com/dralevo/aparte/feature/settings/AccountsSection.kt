/*
 * Renders the settings page for calendar accounts and the modal sheets that go with it. Both are
 * driven by one AccountsUiState flow on an AccountsPresenter. AccountsSection lays out form
 * sections for the connected accounts, the providers that can be added and a sync button.
 * AccountSheets collects the same state on its own and shows a scrim-wrapped sheet for each
 * non-null field among connect, disconnecting, naming and notice. Nothing here changes state
 * directly: buttons call presenter methods, except the account-page link, which goes to the
 * UriHandler, and the UI redraws when the presenter emits. The connect flow's phase decides
 * whether the connect sheet or the calendar picker is shown.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountError
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.accounts.AccountState
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.ui.designsystem.Brand
import com.dralevo.aparte.ui.designsystem.BrandLogo
import com.dralevo.aparte.ui.designsystem.Checkbox
import com.dralevo.aparte.ui.designsystem.FormContent
import com.dralevo.aparte.ui.designsystem.FormRow
import com.dralevo.aparte.ui.designsystem.FormScope
import com.dralevo.aparte.ui.designsystem.FormSection
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextPromptSheet
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet

/**
 * Upper bound on nickname length, handed to the prompt sheet as its maxLength.
 */
private const val NICKNAME_LENGTH = 40

/**
 * The collected State object itself, not its value, is passed down, so the section builders read
 * state.value when they run and pick up each new emission.
 */
@Composable
fun AccountsSection(presenter: AccountsPresenter) {
    val state = presenter.state.collectAsState()
    val c = Mac.colors
    SectionPage("settings-accounts") {
        accountsSection(state, presenter, c)
    }
}

/**
 * Builds the row's detail line by joining the non-null parts with " · ". With a nickname, an
 * e-mail "a@x", display name "Ann" and type "Google", it reads "a@x · Ann · Google". Without a
 * nickname the e-mail part is dropped, and a null display name is dropped as well.
 */
@Composable
private fun AccountRow(
    account: Account,
    state: AccountsUiState,
    presenter: AccountsPresenter,
) {
    val c = Mac.colors
    // The status text depends on whether this uid is selected, whether it is in the syncing set,
    // and the presenter's current time.
    val status = AccountsStrings.status(account, state.selected(account.uid), account.uid in state.syncing, presenter.now)
    // Any state other than ACTIVE draws the status line in the warning colour.
    val warning = account.state != AccountState.ACTIVE
    FormRow(
        label = account.label,
        detail = listOfNotNull(
            account.email.takeIf { account.nickname != null },
            account.displayName,
            AccountsStrings.type(account),
        ).joinToString(" · "),
        modifier = Modifier
            .testTag("accounts-account")
            .accountRowSemantics(account, status),
        icon = { accountRowLogo(account) },
        below = { accountRowStatus(status, warning, c) },
    ) {
        AccountRowActions(account, presenter)
    }
}

/**
 * The four checks are independent, not else-if. If several fields are set at once, all their
 * scrims are emitted, in the order connect, disconnecting, naming, notice.
 */
@Composable
fun AccountSheets(presenter: AccountsPresenter) {
    // Delegated with by, so state is the current value and a new emission recomposes this
    // function.
    val state by presenter.state.collectAsState()
    state.connect?.let { flow ->
        Scrim {
            AccountFlowSheet(flow, presenter)
        }
    }
    state.disconnecting?.let { account ->
        Scrim {
            DisconnectSheetHost(account, presenter)
        }
    }
    state.naming?.let { account ->
        Scrim {
            nicknameTrackedSheet(account, presenter)
        }
    }
    state.notice?.let { notice ->
        Scrim {
            noticeTrackedSheet(notice, presenter)
        }
    }
}

@Composable
private fun ConnectAccountSheet(flow: ConnectFlow, presenter: AccountsPresenter) {
    val c = Mac.colors
    // A reconnect flow uses the RECONNECT text with one trailing "…" removed. A fresh connect uses
    // the provider's connect label. The same title is also drawn as the body heading.
    val title = if (flow.reconnect != null) AccountsStrings.RECONNECT.removeSuffix("…") else AccountsStrings.connect(flow.provider)
    // Keyed on presenter, the same cancel lambda is kept across recompositions and shared by
    // onCancel and the action row's Cancel.
    val cancel = remember(presenter) { presenter::cancelConnect }
    Sheet(
        title = title,
        onDismiss = cancel,
        modifier = Modifier.testTag("accounts-sheet"),
        actions = { connectAccountSheetContent(presenter, flow) },
    ) {
        flow.Body(title, c)
    }
}

/**
 * Any provider other than GOOGLE gets the Microsoft brand mark. The default size is 18 dp, and the
 * connect sheet header asks for 22 dp.
 */
@Composable
fun AccountLogo(
    provider: AccountProvider,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
) {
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
    // Each item lambda reads state.value again when it is composed, rather than capturing the
    // value from the loop.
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

/** Adds a connect row for each available provider. */
private fun FormScope.addConnectRows(
    state: State<AccountsUiState>,
    presenter: AccountsPresenter,
) {
    // Iterates the enum's entries and filters by membership. Rows therefore keep the enum's
    // declaration order, whatever the order of available, and a provider listed twice in available
    // still gets one row.
    AccountProvider.entries.filter { state.value.available.contains(it) }.forEach { provider ->
        row(
            label = AccountsStrings.connect(provider),
            detail = if (provider == AccountProvider.MICROSOFT) AccountsStrings.MICROSOFT_DETAIL else null,
            modifier = Modifier.testTag(
                if (provider == AccountProvider.GOOGLE) "accounts-connect-google"
                else "accounts-connect-microsoft",
            ),
            icon = { AccountLogo(provider) },
        ) {
            // The button repeats the row label and starts a connect with only the provider, unlike
            // the reconnect and allow buttons, which also pass the account.
            PushButton(
                AccountsStrings.connect(provider),
                { presenter.startConnect(provider) },
                element = if (provider == AccountProvider.GOOGLE) ElementId.ACCOUNT_CONNECT_GOOGLE
                else ElementId.ACCOUNT_CONNECT_MICROSOFT,
            )
        }
    }
}

/** Sheet for choosing the calendars of the account being connected. */
@Composable
private fun CalendarsSheet(
    flow: ConnectFlow,
    presenter: AccountsPresenter,
) {
    val colors = Mac.colors
    // Dismissing calls finishCalendars, the same method as the Done button, so this sheet has no
    // separate cancel path.
    Sheet(
        title = AccountsStrings.CALENDARS_TITLE,
        onDismiss = presenter::finishCalendars,
        modifier = Modifier.testTag("accounts-calendars"),
        actions = {
            CalendarsSheetActions(presenter)
        },
    ) {
        CalendarsSheetList(flow, colors, presenter)
    }
}

/** Confirms disconnecting an account. */
@Composable
private fun DisconnectSheet(
    account: Account,
    presenter: AccountsPresenter,
) {
    // Computed once and used both as the sheet title and as the content heading.
    val title = AccountsStrings.disconnectTitle(account)
    Sheet(
        title = title,
        onDismiss = presenter::cancelDisconnect,
        modifier = Modifier.testTag("accounts-disconnect"),
        actions = {
            DisconnectSheetActions(presenter)
        },
    ) {
        DisconnectSheetContent(title, account)
    }
}

/** Shows a disconnect notice, with a link to the account's page. */
@Composable
private fun NoticeSheet(
    notice: DisconnectNotice,
    presenter: AccountsPresenter,
) {
    // Read here from the composition and passed down, because the button row needs it inside its
    // click lambda.
    val uri = LocalUriHandler.current
    // May be null. The open-account button is then left out and only OK remains.
    val page = AccountsStrings.accountPage(notice)
    val disconnect = AccountsStrings.DISCONNECT
    Sheet(
        title = disconnect,
        onDismiss = presenter::dismissNotice,
        modifier = Modifier.testTag("accounts-notice"),
        actions = {
            NoticeSheetContent(page, notice, uri, presenter)
        },
    ) {
        NoticeSheetNotice(notice)
    }
}

/** A calendar's colour dot, in the accent colour when the colour can't be parsed. */
@Composable
fun CalendarDot(
    color: String?,
    size: Dp = 10.dp,
) {
    // A missing or malformed colour string falls back to the palette accent instead of failing.
    val fill = parseColor(color) ?: Mac.colors.accent
    Canvas(Modifier.size(size)) {
        calendarDotDraw(fill, this)
    }
}

/** A CSS colour like `#2e7dd1` as a [Color], or null when it is missing or not six hex digits. */
fun parseColor(hex: String?): Color? {
    if (hex == null) return null
    // Only exactly six characters after an optional leading "#" pass: "#2e7dd1" and "2e7dd1" both
    // give "2e7dd1", while "#fff" is rejected for length.
    val digits = hex.removePrefix("#").takeIf { it.length == 6 } ?: return null
    // Non-hex characters make toLongOrNull return null. For "2e7dd1", 0x2E7DD1 OR 0xFF000000 gives
    // 0xFF2E7DD1, so alpha is always forced opaque.
    return digits.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}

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
    // The offline footnote exists only in the non-empty branch. With no accounts, the intro label
    // stands alone even when offline.
    if (state.value.accounts.isEmpty()) {
        FormSection {
            item {
                FormContent {
                    Label(
                        AccountsStrings.INTRO,
                        Mac.type.body
                    )
                }
            }
        }
    } else {
        FormSection(
            footer = if (state.value.offline) AccountsStrings.NETWORK_NOTE else null,
        ) {
            addAccountRows(state, presenter)
        }
    }

    // The supported check comes first, so an unsupported setup shows the unsupported notice even
    // if some providers are listed as available.
    if (!state.value.supported) {
        FormSection {
            addUnsupportedNotice(c)
        }
    } else if (state.value.available.isEmpty()) {
        FormSection {
            addUnavailableNotice(c)
        }
    } else {
        // The ADD_ANOTHER header appears only once at least one account exists. Otherwise the
        // connect rows sit under the intro with no header.
        FormSection(
            header = if (state.value.accounts.isEmpty()) null else AccountsStrings.ADD_ANOTHER,
        ) {
            addConnectRows(state, presenter)
        }
    }

    // The sync section has an empty body and only carries the button and footer. The footer is
    // omitted when no pass has run yet, since lastPassAt is then null.
    if (state.value.accounts.isNotEmpty()) {
        FormSection(
            footer = state.value.lastPassAt?.let { AccountsStrings.ago(it, presenter.now) },
            actions = {
                PushButton(
                    AccountsStrings.SYNC_NOW,
                    onClick = presenter::syncNow,
                    modifier = Modifier.testTag("accounts-sync-now"),
                    // Disabled while a sync is already running.
                    enabled = state.value.syncing.isEmpty(),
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

/**
 * Buttons are emitted in the order: optional repair button, calendars, nickname, disconnect.
 * RECONNECT and NO_CALENDAR_ACCESS both restart the connect flow with this account, differing only
 * in label and analytics element.
 */
@Composable
private fun RowScope.AccountRowActions(account: Account, presenter: AccountsPresenter) {
    when (account.state) {
        AccountState.RECONNECT -> PushButton(
            AccountsStrings.RECONNECT,
            onClick = { presenter.startConnect(account.provider, account) },
            element = ElementId.ACCOUNT_RECONNECT,
        )
        AccountState.NO_CALENDAR_ACCESS -> PushButton(
            AccountsStrings.ALLOW,
            onClick = { presenter.startConnect(account.provider, account) },
            element = ElementId.ACCOUNT_ALLOW_CALENDAR,
        )
        AccountState.ACTIVE, AccountState.NO_MAILBOX -> Unit
    }
    // NO_MAILBOX accounts get no calendars button. Every other state does, including those that
    // also show a repair button.
    if (account.state != AccountState.NO_MAILBOX) {
        PushButton(
            AccountsStrings.CALENDARS_BUTTON,
            onClick = { presenter.chooseCalendars(account) },
            element = ElementId.ACCOUNT_CHOOSE_CALENDARS,
        )
    }
    // Nickname and disconnect are offered in every account state.
    PushButton(
        AccountsStrings.NICKNAME_BUTTON,
        onClick = { presenter.startNickname(account) },
        element = ElementId.ACCOUNT_NICKNAME,
    )
    PushButton(
        AccountsStrings.DISCONNECT_BUTTON,
        onClick = { presenter.startDisconnect(account) },
        element = ElementId.ACCOUNT_DISCONNECT,
    )
}

@Composable
private fun AccountFlowSheet(flow: ConnectFlow, presenter: AccountsPresenter) {
    // The calendars phase shows the calendar picker; every other phase shows the connect sheet.
    if (flow.phase == ConnectPhase.CALENDARS) {
        // The calendars screen is keyed by the account uid, which is null when the flow has no
        // account. The connect screen is keyed by provider.
        TrackedScreen(ScreenId.ACCOUNT_CALENDARS, key = flow.account?.uid) {
            CalendarsSheet(flow, presenter)
        }
    } else {
        TrackedScreen(ScreenId.ACCOUNT_CONNECT, key = flow.provider) {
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

// Sheet bodies for the account nickname prompt, the disconnect notice and the connect-account flow.
@Composable
internal fun nicknameTrackedSheet(account: Account, presenter: AccountsPresenter) {
    TrackedSheet(element = ElementId.ACCOUNT_NICKNAME) {
        // An account without a nickname opens with an empty field, and input is capped at
        // NICKNAME_LENGTH characters.
        TextPromptSheet(
            title = AccountsStrings.NICKNAME_TITLE,
            initial = account.nickname.orEmpty(),
            confirm = AccountsStrings.SAVE,
            onConfirm = presenter::saveNickname,
            onCancel = { presenter.cancelNickname() },
            modifier = Modifier.testTag("accounts-nickname"),
            description = AccountsStrings.NICKNAME_DESCRIPTION,
            placeholder = account.email,
            caption = AccountsStrings.NICKNAME_CAPTION,
            maxLength = NICKNAME_LENGTH,
            element = ElementId.ACCOUNT_NICKNAME,
        )
    }
}

@Composable
internal fun noticeTrackedSheet(notice: DisconnectNotice, presenter: AccountsPresenter) {
    // The notice sheet is tracked under the OK element id, the same id its OK button reports.
    TrackedSheet(element = ElementId.ACCOUNT_NOTICE_OK) { NoticeSheet(notice, presenter) }
}

@Composable
private fun RowScope.connectAccountSheetContent(presenter: AccountsPresenter, flow: ConnectFlow) {
    // Cancel is always the first button. The phase only decides which buttons follow it.
    PushButton(
        text = AccountsStrings.CANCEL,
        onClick = { presenter.cancelConnect() },
        element = ElementId.CANCEL,
    )
    when (flow.phase) {
        ConnectPhase.CONSENT ->
            PushButton(
                text = AccountsStrings.CONTINUE,
                onClick = { presenter.continueInBrowser() },
                prominent = true,
                modifier = Modifier.testTag("accounts-continue"),
                element = ElementId.ACCOUNT_CONTINUE_BROWSER,
            )

        ConnectPhase.WAITING -> {
            // Nothing to copy or reopen until a connect link exists.
            val linkReady = flow.url != null
            PushButton(
                text = AccountsStrings.COPY_LINK,
                onClick = { presenter.copyLink() },
                enabled = linkReady,
                element = ElementId.ACCOUNT_COPY_LINK,
            )
            PushButton(
                text = AccountsStrings.REOPEN,
                onClick = { presenter.reopen() },
                prominent = true,
                enabled = linkReady,
                element = ElementId.ACCOUNT_REOPEN_BROWSER,
            )
        }

        // AccountFlowSheet routes the calendars phase to CalendarsSheet, so this branch only makes
        // the when exhaustive.
        ConnectPhase.CALENDARS -> Unit

        ConnectPhase.FAILED -> {
            // The copy-request button appears only for the admin-approval error. Every failure
            // gets Try again.
            if (flow.error == AccountError.ADMIN_APPROVAL) {
                PushButton(
                    text = AccountsStrings.COPY_REQUEST,
                    onClick = { presenter.copyRequest() },
                    element = ElementId.ACCOUNT_COPY_REQUEST,
                )
            }
            PushButton(
                text = AccountsStrings.TRY_AGAIN,
                onClick = { presenter.retry() },
                prominent = true,
                element = ElementId.ACCOUNT_TRY_AGAIN,
            )
        }
    }
}

// Body of the connect-account sheet: the provider header, then the content for the current phase.
@Composable
private fun ConnectFlow.Body(title: String, c: MacPalette) {
    // The header is always drawn, whatever the phase: the provider logo at 22 dp beside the title.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountLogo(provider = provider, size = 22.dp)
        Heading(title, Mac.type.headline)
    }
    when (phase) {
        ConnectPhase.CONSENT -> {
            // Each pair is a heading and its body. For Google, the NEXT body is NEXT_BODY and
            // GOOGLE_UNVERIFIED joined by a single space. For any other provider, takeIf yields
            // null and only NEXT_BODY remains.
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

        ConnectPhase.WAITING -> Column(
            modifier = Modifier.testTag("accounts-waiting"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Label(AccountsStrings.WAITING_TITLE, Mac.type.headline)
            Label(AccountsStrings.WAITING_BODY, Mac.type.callout, color = c.secondaryLabel)
            // The copied flag drives the success line here and in the admin-approval failure
            // below, after a copy action.
            if (copied) StatusText(StatusKind.SUCCESS, AccountsStrings.COPIED)
        }

        ConnectPhase.FAILED -> Column(
            modifier = Modifier.testTag("accounts-error"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A failed flow with a null error is worded as AccountError.OTHER.
            StatusText(StatusKind.ERROR, AccountsStrings.error(error ?: AccountError.OTHER, provider))
            // Admin approval is needed: explain how to grant access and show the request text.
            if (error == AccountError.ADMIN_APPROVAL) {
                Label(AccountsStrings.adminHelp(provider), Mac.type.callout, color = c.secondaryLabel)
                // The request text is built from the provider, the flow's clientId and its
                // adminUrl, in caption size beneath the help text.
                Label(AccountsStrings.adminRequest(provider, clientId, adminUrl), Mac.type.caption, color = c.secondaryLabel)
                if (copied) StatusText(StatusKind.SUCCESS, AccountsStrings.COPIED)
            }
        }

        // Nothing is drawn for this phase, because the calendar picker uses its own sheet.
        ConnectPhase.CALENDARS -> Unit
    }
}

// Action row of the calendars sheet.
@Composable
private fun RowScope.CalendarsSheetActions(presenter: AccountsPresenter) {
    // The only action. Dismissing the sheet calls the same method.
    PushButton(
        text = AccountsStrings.DONE,
        onClick = presenter::finishCalendars,
        prominent = true,
        element = ElementId.ACCOUNT_CALENDARS_DONE,
    )
}

// Body of the calendars sheet: title, account e-mail and one checkbox per calendar.
@Composable
private fun CalendarsSheetList(flow: ConnectFlow, palette: MacPalette, presenter: AccountsPresenter) {
    Heading(text = AccountsStrings.CALENDARS_TITLE, style = Mac.type.headline)

    // When the flow carries no account, the e-mail line is skipped and the rest of the body still
    // renders.
    val account = flow.account

    if (account != null) {
        Label(text = account.email, style = Mac.type.callout, color = palette.secondaryLabel)
    }

    Label(text = AccountsStrings.CALENDARS_BODY, style = Mac.type.callout, color = palette.secondaryLabel)

    HorizontalDivider()

    // Branch order matters. An empty list while loading shows LOADING, an empty list after loading
    // shows NO_CALENDARS, and a non-empty list is shown even while loading is still true.
    when {
        flow.calendars.isEmpty() && flow.loading -> Label(
            text = AccountsStrings.LOADING,
            style = Mac.type.callout,
            color = palette.secondaryLabel,
        )
        flow.calendars.isEmpty() -> Label(
            text = AccountsStrings.NO_CALENDARS,
            style = Mac.type.callout,
            color = palette.secondaryLabel,
        )
        else -> flow.calendars.forEach { calendar ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CalendarDot(calendar.color)
                // The check mark comes from calendar.selected in state. A toggle only shows once
                // the presenter emits an updated calendar list, and calendars are addressed by
                // remoteId, which also builds the test tag.
                Checkbox(
                    checked = calendar.selected,
                    onChange = { presenter.toggleCalendar(calendar.remoteId) },
                    label = calendar.name,
                    modifier = Modifier.testTag(AccountsTags.calendar(calendar.remoteId)),
                    element = ElementId.TOGGLE_ACCOUNT_CALENDAR,
                )
            }
        }
    }
}

// ----- Disconnect confirmation -----

@Composable
private fun RowScope.DisconnectSheetActions(presenter: AccountsPresenter) {
    // Cancel calls cancelDisconnect, the same as dismissing the sheet. Only the prominent
    // destructive button confirms.
    PushButton(
        text = AccountsStrings.CANCEL,
        onClick = presenter::cancelDisconnect,
        element = ElementId.CANCEL,
    )
    PushButton(
        text = AccountsStrings.DISCONNECT,
        onClick = presenter::confirmDisconnect,
        prominent = true,
        destructive = true,
        element = ElementId.ACCOUNT_DISCONNECT,
    )
}

// Content helpers of the disconnect and notice sheets and the drawing helper of the calendar dot.
@Composable
private fun DisconnectSheetContent(title: String, account: Account) {
    // Repeats the sheet title as a heading, followed by provider-specific body text.
    Heading(title, Mac.type.headline)
    Label(AccountsStrings.disconnectBody(account.provider), Mac.type.body, Mac.colors.secondaryLabel)
}

// Button row of the notice sheet; failures to open the account page are ignored.
@Composable
private fun RowScope.NoticeSheetContent(page: String?, notice: DisconnectNotice, uri: UriHandler, presenter: AccountsPresenter) {
    // The account page link needs both a non-null page and a notice that is no longer pending.
    if (page != null && !notice.pending) {
        // runCatching swallows any exception from openUri, such as no handler for the link, and
        // the empty let discards the Result so the lambda returns Unit. remember keys on the
        // scope, the handler and the page, so the lambda is rebuilt only when one of them changes.
        PushButton(AccountsStrings.OPEN_ACCOUNT, remember(this, uri, page) { { runCatching { uri.openUri(page) }.let { } } }, element = ElementId.ACCOUNT_OPEN_PAGE)
    }
    // Keyed on presenter, so OK keeps the same callback across recompositions.
    PushButton(AccountsStrings.OK, remember(presenter) { presenter::dismissNotice }, prominent = true, element = ElementId.ACCOUNT_NOTICE_OK)
}

@Composable
private fun NoticeSheetNotice(notice: DisconnectNotice) {
    // The whole notice body is one label whose text AccountsStrings.notice derives from the
    // notice.
    Label(AccountsStrings.notice(notice), Mac.type.body)
}

/**
 * drawCircle given only a colour uses the DrawScope defaults: centred, with radius half the
 * smaller side. It therefore fills the square Canvas that CalendarDot sizes.
 */
private fun calendarDotDraw(fill: Color, canvas: DrawScope) = canvas.drawCircle(fill)
