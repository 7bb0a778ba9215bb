package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.core.session.SpeakerReview
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PushButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ReviewBanner(
    review: SpeakerReview,
    corrections: SpeakerCorrections?,
    scope: CoroutineScope,
) {
    val c = Mac.colors
    // Plain remember keeps the menu state across recompositions, but it is lost when the banner
    // leaves composition.
    var picking by remember { mutableStateOf(false) }
    Row(
        Modifier
            .testTag("speaker-review")
            .fillMaxWidth()
            .background(c.windowBackground)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 gives the text all leftover width, so the buttons keep their natural size.
        Column(Modifier.weight(1f)) {
            Heading(
                text = MeetingStrings.reviewTitle(review.count),
                style = Mac.type.body,
                color = c.label,
                maxLines = 1,
            )
            if (review.renumbered) Label(MeetingStrings.RENUMBERED, Mac.type.caption, c.secondaryLabel, maxLines = 1)
            // The fewer-than-requested line appears only when a count was requested and it differs
            // from the detected one.
            review.requested?.let { wanted ->
                if (wanted != review.count) {
                    Label(
                        MeetingStrings.fewerThanRequested(wanted, review.count),
                        Mac.type.caption,
                        c.secondaryLabel,
                        maxLines = 1,
                    )
                }
            }
        }
        // With no corrections the banner only informs, showing neither the correct nor the dismiss
        // button.
        if (corrections != null) {
            Box {
                // The content description replaces the visible text, so screen readers hear the
                // label without the ▾ glyph.
                PushButton(
                    text = MeetingStrings.CORRECT_COUNT + "  ▾",
                    onClick = { picking = true },
                    modifier = Modifier.semantics { contentDescription = MeetingStrings.CORRECT_COUNT },
                    elementId = ElementId.CORRECT_SPEAKER_COUNT,
                )
                // Offers counts 1 to 10 and checks the current one. Each pick launches correct(n)
                // in the caller's scope rather than blocking the click.
                ActionMenu(
                    expanded = picking,
                    items = (1..10).map { n ->
                        MenuItem(
                            text = MeetingStrings.people(n),
                            checked = n == review.count,
                            onClick = { scope.launch { corrections.correct(n) } },
                        )
                    },
                    onDismiss = { picking = false },
                )
            }
            PushButton(
                text = MeetingStrings.DISMISS,
                onClick = { scope.launch { corrections.resolveReview() } },
                primary = true,
                elementId = ElementId.DISMISS_SPEAKER_REVIEW,
            )
        }
    }
}
