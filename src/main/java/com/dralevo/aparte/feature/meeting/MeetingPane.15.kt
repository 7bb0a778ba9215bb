package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.secondaryClick

/** The naming sheet's body: title, name field, detail line, an optional voice note, and
 *  Cancel / Save buttons. */
@Composable
private fun NameSheetBody(
    title: String,
    text: MutableState<String>,
    save: () -> Unit,
    onCancel: () -> Unit,
    focus: FocusRequester,
    ordinal: Int,
    voiceNote: String?,
) {
    Heading(title, Mac.type.headline)
    // Committing the field saves and dismissing it cancels. These are the same actions as the Save
    // and Cancel buttons, so both paths end the sheet the same way.
    TextInput(
        value = text.value,
        onValueChange = { text.value = it },
        onCommit = save,
        onDismiss = onCancel,
        modifier = Modifier.fillMaxWidth(),
        focusRequester = focus,
        placeholder = MeetingStrings.NAME_FIELD,
        // The speaker's ordinal label as the hint.
        hint = MeetingStrings.person(ordinal),
    )
    Label(
        MeetingStrings.NAME_DETAIL,
        Mac.type.caption,
        color = Mac.colors.secondaryLabel,
    )
    if (voiceNote != null) {
        Label(
            voiceNote,
            Mac.type.caption,
            color = Mac.colors.secondaryLabel,
            modifier = Modifier.testTag("speaker-voice-note"),
        )
    }
    // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp between them,
    // rather than spreading them across the full width.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Cancel comes first, so Save, the primary button, sits rightmost.
        PushButton(MeetingStrings.CANCEL, onClick = onCancel, id = ElementId.CANCEL)
        PushButton(
            MeetingStrings.NAME_SAVE,
            onClick = save,
            primary = true,
            id = ElementId.SAVE_NAME,
        )
    }
}

/** Keeps the copier's current selection, then opens the bubble's menu. */
private fun bubbleViewCopyClick(
    copier: ConversationCopy?,
    selected: MutableState<String?>,
    open: MutableState<Boolean>,
) {
    // The selection is read before the menu opens, so the menu works on the text selected at the
    // moment of the click. It is null when there is no copier.
    selected.value = copier?.selected()
    // This is the same state that bubbleViewMenu reads and that its dismiss sets back to false.
    open.value = true
}

/** Names the sentence menu for accessibility. */
private fun bubbleViewMenuDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = MeetingStrings.SENTENCE_MENU
}

/** A sentence's action menu; dismissing it closes the menu. */
@Composable
private fun bubbleViewMenu(items: List<ConversationCopy>, open: MutableState<Boolean>) {
    // Visibility comes only from open, so the menu shows whenever that state is true and hides
    // once dismiss clears it.
    ActionMenu(open = open.value, items = items, onDismiss = { open.value = false })
}

/**
 * One bubble's accessibility description: speaker, time and sentences spoken.
 */
private fun bubbleViewDescription(
    lead: Boolean,
    bubble: Bubble,
    time: String,
    semantics: SemanticsPropertyReceiver,
) {
    // A lead bubble and a continuation are described with different strings.
    semantics.contentDescription =
        if (lead) MeetingStrings.bubble(bubble.spokenName, time, bubble.sentences)
        else MeetingStrings.continuation(bubble.spokenName, time, bubble.sentences)
}

/**
 * A lead bubble's speaker avatar, with a secondary click opening the menu where there is one.
 * A continuation keeps the avatar's width so the bubbles stay aligned.
 */
@Composable
private fun bubbleViewAvatar(
    lead: Boolean,
    bubble: Bubble,
    color: Color,
    mine: Boolean,
    hasMenu: Boolean,
    show: () -> Unit,
) {
    if (lead) {
        DisableSelection {
            // The avatar is not part of the selectable text.
            SpeakerAvatar(
                text = bubble.badge,
                color = color,
                modifier = Modifier
                    .testTag(if (mine) "my-speaker-avatar" else "speaker-avatar")
                    .then(if (hasMenu) Modifier.secondaryClick(show) else Modifier),
            )
        }
    } else {
        // Only a width is given, so this spacer holds the avatar's column without adding height of
        // its own.
        Box(Modifier.width(AvatarSize))
    }
}

/** A small waveform glyph in the tertiary label colour. */
@Composable
private fun bubbleViewWaveform(c: MacPalette) {
    GlyphIcon(
        Glyph.WAVEFORM,
        tint = c.tertiaryLabel,
        size = 12.dp,
    )
}
