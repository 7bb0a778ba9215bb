package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette

// This part of the chat pane shows the detail rows of one chat turn: the lines and attachments,
// the answer, the cited sources and the egress line. It uses these members declared elsewhere in the file:
// @Composable private fun Step(text: String)
// private fun attachedName(it: Long): CharSequence
@Composable
private fun turnDetails(
    turn: ChatTurnView,
    c: MacPalette,
    browser: AuditBrowser,
    local: Boolean,
    model: String,
) {
    // The row is skipped when there are no lines and no attachments, so no empty spaced row is
    // drawn.
    if (turn.lines > 0 || turn.attached.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (turn.lines > 0) Step(AuditStrings.chatLines(turn.lines))
            if (turn.attached.isNotEmpty()) {
                // joinToString uses its default ", " separator between the attachment names.
                Step(AuditStrings.CHAT_ATTACHED + ": " + turn.attached.joinToString { attachedName(it) })
            }
        }
    }

    // The answer.
    Label(
        turn.answer,
        Mac.type.reading().body,
        color = if (turn.failed) c.red else c.label,
    )

    // The sources the answer cited, each with a link that opens it.
    if (turn.cited.isNotEmpty()) {
        HorizontalDivider()
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            turn.cited.forEach { cite ->
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("audit-chat-citation"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Label("[${cite.id}]", AuditKit.mono, color = AuditKit.color(Tone.BLUE), maxLines = 1)
                    // The title takes the width left after the id and the link, and is cut to one
                    // line, so the open link always stays in view.
                    Label(cite.title, Mac.type.callout, modifier = Modifier.weight(1f), maxLines = 1)
                    LinkText(AuditStrings.OPEN_LINE, { browser.cite(cite.id) }, element = ElementId.OPEN_CITATION)
                }
            }
        }
    }

    // A failed turn shows no egress line; its answer is already drawn in red above.
    if (!turn.failed) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The shield is green when the model ran locally and orange otherwise, matching the
            // wording that egress() builds from the same flag.
            AuditGlyph(
                AuditIcon.SECURITY,
                AuditKit.color(if (local) Tone.GREEN else Tone.ORANGE),
                size = 12.dp,
            )
            Label(
                AuditStrings.egress(model, local),
                Mac.type.subheadline,
                color = c.secondaryLabel,
            )
        }
    }
}
