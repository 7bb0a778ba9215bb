package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput

// Connection sheet: the endpoint and key fields, the test button with its status lines,
// and what gets sent once the connection works.
@Composable
private fun ConnectSheet(
    draft: ConnectionDraft,
    presenter: SettingsPresenter,
    hourTokens: Int?,
) {
    val c = Mac.current
    // Only one field ever gets this requester: the endpoint field on a custom slot, otherwise the
    // key field.
    val focus = remember { FocusRequester() }
    // The confirm label appears only after a successful test; whether the button is enabled still
    // follows canSave.
    SheetBody(
        if (draft.tested) SettingsStrings.USE_KEY else null,
        onDone = presenter::save,
        doneEnabled = draft.canSave,
        onScaffold = null,
    ) {
        Heading(SettingsStrings.connectTitle(draft.slot), Mac.type.headline)
        Label(
            SettingsStrings.keyHint(draft.slot),
            Mac.type.callout,
            c.secondaryLabel,
        )

        // Only custom slots ask for an endpoint. Both fields submit to the same save and test
        // handlers, so pressing enter in either one runs the connection test.
        if (draft.slot.custom) {
            TextInput(
                value = draft.baseUrl,
                onValueChange = presenter::setBaseUrl,
                placeholder = "http://localhost:11434/v1",
                accessibilityLabel = SettingsStrings.BASE_URL,
                onDone = presenter::save,
                onSubmitWhenValid = presenter::testConnection,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = focus,
            )
        }
        // The key field takes the initial focus only when there is no endpoint field above it.
        TextInput(
            value = draft.key,
            onValueChange = presenter::setKey,
            accessibilityLabel = SettingsStrings.KEY,
            secure = true,
            onDone = presenter::save,
            onSubmitWhenValid = presenter::testConnection,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = if (draft.slot.custom) null else focus,
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PushButton(
                SettingsStrings.TEST,
                presenter::testConnection,
                enabled = draft.canTest,
                element = ElementId.TEST_PROVIDER,
            )
            if (draft.testing) {
                Label(SettingsStrings.TESTING, Mac.type.callout, c.secondaryLabel)
            }
        }
        draft.error?.let { StatusText(StatusKind.ERROR, it) }
        // The consent text and the token estimate stay hidden until the connection has tested.
        if (draft.tested) {
            // The count comes from the fetched model list, so an empty list still shows success
            // with zero.
            StatusText(StatusKind.SUCCESS, SettingsStrings.working(draft.models.size))
            HorizontalDivider()
            Heading(SettingsStrings.WHAT_IS_SENT, Mac.type.headline)
            Label(
                SettingsStrings.consent(draft),
                Mac.type.callout,
                c.secondaryLabel,
            )
            // A null estimate hides this line. Zero still shows it.
            hourTokens?.let { tokens ->
                Label(
                    SettingsStrings.hourTokens(tokens),
                    Mac.type.callout,
                    c.secondaryLabel,
                )
            }
        }
    }
}
