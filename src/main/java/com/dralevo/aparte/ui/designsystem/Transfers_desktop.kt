package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import java.awt.Toolkit
import java.awt.datatransfer.Transferable
import java.io.File

/**
 * Desktop implementations of the transfer plumbing, built on AWT drag-and-drop and the system
 * clipboard through [AwtTransfers].
 */

/**
 * Turns this node into a drop target. Hover, move and drop events are delivered through a remembered
 * [DropHandler]; [filesOnly] restricts accepted drags to those carrying files.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.dropTarget(
    onHover: (Boolean) -> Unit,
    filesOnly: Boolean,
    onMove: ((Offset) -> Unit)? = null,
    onDrop: (Transfer, Offset) -> Boolean,
): Modifier {
    // The handler is remembered once; its callbacks and density are refreshed on every recomposition
    // so the long-lived target always sees current values.
    val density = LocalDensity.current.density
    // Constructor arguments only take effect on the first composition; later values reach the
    // handler through the assignments below.
    val target = remember { DropHandler(onHover, onDrop, density, onMove) }
    target.hover = onHover
    target.drop = onDrop
    target.density = density
    target.move = onMove
    // Accept only file drags when filesOnly is set, otherwise anything AwtTransfers supports.
    val support = remember(filesOnly) {
        { event: DragAndDropEvent ->
            if (filesOnly) AwtTransfers.carriesFiles(event.awtTransferable)
            else AwtTransfers.supports(event.awtTransferable)
        }
    }
    // The support lambda changes only when filesOnly does, so a stale file-only filter never
    // outlives a change of the flag.
    return dragAndDropTarget(support, target)
}

/**
 * The clipboard, read at invocation. If the system clipboard can't be read, a null [Transferable] is
 * handed to [AwtTransfers.read].
 */
fun pasted(): Transfer {
    // AWT's getContents can throw IllegalStateException while another application holds the
    // clipboard, which is why the call is wrapped.
    val contents: Transferable? = try {
        Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
    } catch (e: Exception) {
        null
    }
    return AwtTransfers.read(contents)
}

/**
 * Hand [text] to the system clipboard. Failures are swallowed.
 */
fun copyText(text: String) {
    try {
        AwtTransfers.write(Toolkit.getDefaultToolkit().systemClipboard, text)
    } catch (e: Exception) {
    }
}

/**
 * Hand OS paths to the system clipboard as a file list via [AwtTransfers.writeFiles]. Failures are
 * swallowed, as in [copyText].
 */
fun copyFiles(paths: List<String>) {
    try {
        AwtTransfers.writeFiles(
            Toolkit.getDefaultToolkit().systemClipboard,
            paths.map(::File),
        )
    } catch (e: Exception) {
    }
}

/**
 * Attach [items] as the context menu on the wrapped subtree. The item-list lambda is remembered over
 * [items] so the provider only sees a new lambda when the items change.
 */
@Composable
fun WithTextMenuItems(items: List<TextMenuItem>, content: @Composable () -> Unit) {
    // The mapping runs each time the provider invokes the lambda, building fresh ContextMenuItem
    // instances from the remembered list.
    val cue = remember(items) { { items.map { ContextMenuItem(it.label, it.onClick) } } }
    ContextMenuDataProvider(items = cue, content = content)
}
