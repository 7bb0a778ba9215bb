/*
 * Shows a modal beta waitlist alert over a scrim while the prompt's visible flow is true, and
 * sends every dismiss, cancel and go action back to that same prompt.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet

@Composable
internal fun WaitlistAlert(prompt: WaitlistPrompt) {
    // Collecting the flow as state makes the alert recompose whenever the prompt's visibility
    // changes.
    val visible by prompt.visible.collectAsState()
    // While hidden, the function draws nothing at all, not even the scrim.
    if (!visible) return
    Scrim {
        // Dismissing the sheet calls the same cancel as the cancel button, so both exits behave
        // alike.
        Sheet(title = BetaStrings.TITLE, onDismiss = prompt::cancel, modifier = Modifier.testTag("waitlist-alert")) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Heading(BetaStrings.TITLE, Mac.type.headline)
                Label(BetaStrings.BODY, Mac.type.body)
                // Aligning to End pushes both buttons to the right edge, 8 dp apart.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    PushButton(BetaStrings.CANCEL, prompt::cancel, modifier = Modifier.testTag("waitlist-alert-cancel"))
                    // Only this button is prominent.
                    PushButton(BetaStrings.GO, prompt::go, prominent = true, modifier = Modifier.testTag("waitlist-alert-go"))
                }
            }
        }
    }
}
