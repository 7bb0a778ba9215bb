package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Tooltip

val SpeechRadius = 17.dp

/** Avatar diameter. */
val AvatarSize = 26.dp

val AvatarGap = 10.dp

/**
 * The speaker's avatar: initials centered on a circle of the given color.
 */
@Composable
fun SpeakerAvatar(text: String, color: Color, modifier: Modifier = Modifier) {
    val theme = Mac.theme
    // Clip comes before background so the color fills only the circle; in the other order the
    // whole square box would be painted.
    Box(
        modifier
            .size(AvatarSize)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            text,
            Mac.type.subheadline.copy(fontWeight = FontWeight.SemiBold),
            // Text color chosen to stay readable on the disc's color.
            theme.contrast.readableOn(color),
            maxLines = 1,
        )
    }
}

/** Marker for an utterance that has a note; shows nothing when there is none. */
@Composable
private fun NoteMarker(note: Long?, onNote: (Long) -> Unit, modifier: Modifier = Modifier) {
    // Returning early emits nothing at all, so an utterance without a note takes no space for the
    // marker.
    if (note == null) return
    Tooltip(NotesStrings.SHOW, modifier.testTag("note-marker")) {
        // The null check above smart-casts note, so the click hands onNote a non-null id.
        IconButton(onClick = { onNote(note) }) {
            Icon(
                Icons.AutoMirrored.Filled.Article,
                contentDescription = NotesStrings.SHOW,
            )
        }
    }
}
