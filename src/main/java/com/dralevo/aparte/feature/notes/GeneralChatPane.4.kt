package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.accessibilityGroup

// Intro section of the general chat pane: the sparkle mark, the title, the description
// and either the provider prompt or the grouped suggestion chips and footer.
@Composable
private fun Intro(state: GeneralChatUiState, chat: GeneralChat, onProviders: () -> Unit) {
    val c = Mac.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 32.dp)
            .testTag("general-chat-intro"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile is 44dp with a 12% purple fill, and the glyph is 22dp, half the tile's width.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.purple.copy(alpha = .12f)),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.SPARKLES, tint = c.purple, size = 22.dp) }

        // heading() marks the title as a heading for screen readers.
        Label(
            GeneralChatStrings.INTRO_TITLE,
            Mac.type.title3.copy(
                fontSize = 22.sp, textAlign = TextAlign.Center, lineHeight = 28.sp
            ),
            c.label,
            Modifier.semantics { heading() },
        )
        // When not connected, the description is swapped for the no-provider text, so the intro
        // explains the button below it.
        Label(
            if (state.connected) GeneralChatStrings.INTRO else NoteStrings.NO_PROVIDER,
            Mac.type.body.copy(textAlign = TextAlign.Center, lineHeight = 18.sp),
            c.secondaryLabel,
            Modifier.widthIn(max = 500.dp),
        )

        // Without a provider, only the button is shown. The suggestion grid and the footer appear
        // only while state.connected is true.
        if (!state.connected) {
            // This top padding adds to the column's 8dp spacing, giving a 16dp gap above the
            // button.
            Box(Modifier.padding(top = 8.dp).testTag("note-no-provider")) {
                PushButton(
                    NoteStrings.GO_TO_PROVIDERS,
                    onProviders,
                    element = ElementId.GO_TO_PROVIDERS,
                )
            }
        } else {
            // Suggestion grid: groups laid out two per row.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // chunked(2) puts two groups in each row. With an odd number of groups, the last
                // row holds one group, and weight(1f) stretches it across the full width. An empty
                // GROUPS draws no rows.
                GeneralChatStrings.GROUPS.chunked(2).forEach { pair ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pair.forEach { (title, items) ->
                            // Spoken as one group: the header plus its suggestions.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .accessibilityGroup(title),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // maxLines = 1 keeps each header to one line, so the two headers
                                // in a row stay level.
                                Label(
                                    title,
                                    Mac.type.subheadline,
                                    c.secondaryLabel,
                                    Modifier.padding(start = 2.dp),
                                    maxLines = 1,
                                )
                                // Each chip passes its own suggestion text to chat.suggest.
                                items.forEach { s ->
                                    ChatSuggestion(s, fill(), ElementId.GENERAL_CHAT_SUGGESTION) { chat.suggest(s) }
                                }
                            }
                        }
                    }
                }
            }
            // The 12dp top padding plus the 8dp spacing gives a 20dp gap above the footer.
            Label(
                GeneralChatStrings.FOOT,
                Mac.type.caption.copy(
                    fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp
                ),
                c.secondaryLabel,
                Modifier
                    .widthIn(max = 520.dp)
                    .padding(top = 12.dp),
            )
        }
    }
}
