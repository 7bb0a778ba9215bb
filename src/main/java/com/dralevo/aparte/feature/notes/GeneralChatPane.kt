package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.AparteText
import com.dralevo.aparte.ui.designsystem.AparteTheme
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.tracked

/** Width of the readable chat column. */
internal val ChatColumn = 760.dp

/**
 * The "General chat" timeline row, pinned at the top of the notes timeline.
 * [questions] drives the trailing question count.
 */
@Composable
internal fun GeneralChatRow(
    selected: Boolean,
    questions: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is given the handler returned by tracked for OPEN_GENERAL_CHAT, not onClick itself.
    val tappable = tracked(ElementId.OPEN_GENERAL_CHAT, onClick)
    ListRow(
        selected = selected,
        onClick = tappable,
        modifier =
            modifier
                .testTag("general-chat-row")
                .padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 2.dp)
                .semantics(mergeDescendants = true) {
                    // Descendants are merged so screen readers announce the row as one node, with
                    // this text giving the count in singular or plural form; 3 questions reads
                    // "General chat, pinned at top. 3 questions".
                    contentDescription =
                        if (questions == 1) "General chat, pinned at top. 1 question" else "General chat, pinned at top. $questions questions"
                },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No description of its own, because the merged row description already names the
            // chat.
            Icon(
                Icons.Rounded.QuestionAnswer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected) AparteTheme.colors.ink3 else AparteTheme.colors.ink3,
            )
            Spacer(Modifier.width(10.dp))
            // Weight takes the width left after the 16dp icon and 10dp spacer, so a long subtitle
            // ellipsizes rather than pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                // Row title with a lock glyph marking the row's separate permissions.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("General chat", style = AparteText.rowTitleItalic, color = AparteTheme.colors.ink)
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Rounded.Lock,
                        contentDescription = "Different permissions — locked",
                        modifier = Modifier.size(10.dp),
                        tint = AparteTheme.colors.ink3,
                    )
                }
                // A count of zero shows a prompt instead of a number; 5 shows "5 questions · not
                // tied to a meeting".
                Text(
                    if (questions == 0) "Ask a general question" else "$questions questions · not tied to a meeting",
                    style = AparteText.preview,
                    color = AparteTheme.colors.ink3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
