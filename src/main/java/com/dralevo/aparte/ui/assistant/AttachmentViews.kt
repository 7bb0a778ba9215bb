/*
 * Renders the assistant chat pane's attachment UI: editable chips for files waiting to be sent,
 * read-only chips for files that went with a sent message, and a drop target for dragged files.
 * AttachmentChips wraps one AttachmentChip per PendingFile and turns each chip's button callbacks
 * into calls carrying that file's key. SentFiles shows names only. FileDropArea wraps any content,
 * keeps its own hover state from the drop modifier, and draws DropOverlay above the content while
 * a drag hovers. Both kinds of chip share the theme-dependent translucent fill from chipFill.
 */
package com.dralevo.aparte.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Tooltip
import com.dralevo.aparte.ui.designsystem.dropTarget
import com.dralevo.aparte.ui.designsystem.pressable
import com.dralevo.aparte.ui.designsystem.tracked

/** Glyph matching an attachment's detected kind. */
fun glyphOf(kind: FileKind?): Glyph = when (kind) {
    // A null kind gets the generic paperclip. Only IMAGE has its own glyph, and every other
    // FileKind falls through to DOCUMENT.
    null -> Glyph.PAPERCLIP
    FileKind.IMAGE -> Glyph.IMAGE
    else -> Glyph.DOCUMENT
}

// Resting chip fill, translucent so it reads against either appearance.
@Composable private fun chipFill(): Color =
    if (Mac.theme.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f)

/** The attachment row: one chip per file. Renders nothing when empty. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AttachmentChips(
    files: List<PendingFile>,
    onRemove: (Int) -> Unit,
    onSendImage: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no files, nothing is composed at all, so the caller's modifier (padding, for example)
    // takes no space either.
    if (files.isEmpty()) return
    FlowRow(
        modifier = modifier.testTag("attach-chips"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Both callbacks pass file.key rather than the chip's position in files, so the parent's
        // handlers get the key and not a list index.
        for (file in files) AttachmentChip(
            file,
            onRemove = { onRemove(file.key) },
            onSendImage = { onSendImage(file.key) },
        )
    }
}

/** One chip: kind glyph, name, a status line and per-file controls: remove (✕,
 *  always), and "Send image to AI" on chips that can send an image. */
@Composable
private fun AttachmentChip(file: PendingFile, onRemove: () -> Unit, onSendImage: () -> Unit) {
    val c = Mac.colors
    // The summary is computed once and used twice, as the visible status line and in the merged
    // accessibility description.
    val summary = ChatAttachments.summary(file)
    // A failed file turns both the kind glyph and the status line red; its name keeps the normal
    // label colour.
    val failed = file.status == AttachStatus.FAILED
    // The raw callbacks are wrapped with an ElementId through tracked before they reach pressable,
    // so the clicks go through that wrapper.
    val remove = tracked(ElementId.REMOVE_ATTACHMENT, onRemove)
    val send = tracked(ElementId.SEND_IMAGE_TO_AI, onSendImage)
    Row(
        modifier = Modifier
            .testTag("attach-chip")
            .widthIn(max = 260.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(chipFill())
            .semantics(mergeDescendants = true) {
                // The chip is announced as a single node, for example "report.pdf, <summary>",
                // instead of as separate labels.
                contentDescription = "${file.name}, $summary"
            }
            .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphIcon(
            glyph = glyphOf(file.kind),
            tint = if (failed) c.red else c.secondaryLabel,
            size = 13.dp,
        )
        // A weight without fill lets the text column shrink inside the 260dp cap, so long names
        // are cut to one line and the buttons stay visible. Short names do not stretch the chip.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Label(
                file.name,
                Mac.type.caption.copy(fontSize = 11.sp),
                c.label,
                maxLines = 1,
            )
            Label(
                summary,
                Mac.type.caption.copy(fontSize = 10.sp),
                if (failed) c.red else c.secondaryLabel,
                maxLines = 1,
            )
        }
        // The toggle appears only for files that allow it. The chip never flips sendImage itself:
        // it calls onSendImage and shows whatever file.sendImage the parent passes back.
        if (file.canSendImage) {
            // Per-file opt-in for sending an image to the model; the toggled
            // state shows a translucent accent wash.
            Tooltip(AttachStrings.SEND_IMAGE_HELP) {
                Box(
                    modifier = Modifier
                        .testTag("attach-send-image")
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(
                            if (file.sendImage) c.accent.copy(alpha = 0.25f) else Color.Transparent,
                        )
                        .pressable(CircleShape, send)
                        .semantics { contentDescription = AttachStrings.SEND_IMAGE },
                    contentAlignment = Alignment.Center,
                ) {
                    GlyphIcon(
                        glyph = Glyph.IMAGE,
                        tint = if (file.sendImage) c.accent else c.secondaryLabel,
                        size = 11.dp,
                    )
                }
            }
        }
        // The remove button is drawn on every chip, failed ones included, and its description
        // names the file so each ✕ can be told apart.
        Box(
            modifier = Modifier
                .testTag("attach-remove")
                .size(18.dp)
                .clip(CircleShape)
                .pressable(CircleShape, remove)
                .semantics { contentDescription = AttachStrings.remove(file.name) },
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(Glyph.CLOSE, c.secondaryLabel, size = 8.dp)
        }
    }
}

/** Read-only chips for the files that came with a sent message — names only. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SentFiles(
    names: List<String>,
    modifier: Modifier = Modifier,
    alignment: Alignment.Horizontal = Alignment.End,
) {
    // An empty list composes nothing, the same as AttachmentChips.
    if (names.isEmpty()) return
    val c = Mac.colors
    // The alignment goes into spacedBy, which places the chips as a group inside the row and
    // defaults to the trailing edge.
    FlowRow(
        modifier = modifier.testTag("attach-sent"),
        horizontalArrangement = Arrangement.spacedBy(4.dp, alignment),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Every name gets its own pill with a paperclip, because sent files carry no kind here.
        // Duplicate names give duplicate pills.
        for (name in names) Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(chipFill())
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.PAPERCLIP, c.secondaryLabel, size = 10.dp)
            Label(name, Mac.type.caption.copy(fontSize = 11.sp), c.label, maxLines = 1)
        }
    }
}

/**
 * The chat pane's file-drop target. While dropping is enabled and a file drag
 * hovers over the pane, a translucent accent overlay shows.
 */
@Composable
fun FileDropArea(
    enabled: Boolean,
    onFiles: (List<String>) -> Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Hover state survives recomposition and changes only through onHover.
    var hovering by remember { mutableStateOf(false) }
    // When disabled, no drop modifier is attached at all. A drop with an empty file list is
    // refused without calling onFiles; otherwise the drop's result is whatever onFiles returns.
    val drop = if (enabled) Modifier.dropTarget(
        onHover = { hovering = it },
        true,
        onDrop = { transfer, _ -> transfer.files.isNotEmpty() && onFiles(transfer.files) },
    ) else Modifier

    Box(
        modifier = modifier.then(drop),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // The overlay is composed after the content so it draws on top. The enabled check also
        // hides it if dropping is turned off while hovering is still true.
        if (enabled && hovering) DropOverlay()
    }
}

/** The drop affordance shown while a file drag hovers; it has no input handling. */
@Composable private fun BoxScope.DropOverlay() {
    val c = Mac.colors
    val shape = RoundedCornerShape(10.dp)
    // matchParentSize makes the overlay as big as the content without changing how the Box is
    // measured. The padding comes before clip, background and border, so the frame sits 6dp inside
    // the pane's edge.
    Box(
        modifier = Modifier
            .matchParentSize()
            .testTag("attach-drop")
            .padding(6.dp)
            .clip(shape)
            .background(c.accent.copy(alpha = 0.08f))
            .border(2.dp, c.accent.copy(alpha = 0.80f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // The opaque windowBackground pill keeps the prompt readable above the faint 8% accent
        // wash.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(c.windowBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.PAPERCLIP, c.accent, size = 14.dp)
            Label(AttachStrings.DROP, Mac.type.body, c.label, maxLines = 1)
        }
    }
}
