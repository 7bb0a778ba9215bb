package com.dralevo.aparte.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

/**
 * Opens text in an outside text editor and reads it back.
 */
interface TextEditorLauncher {
    /** Opens [text] under [name]; false when it could not be opened. */
    fun open(
        name: String,
        text: String,
    ): Boolean

    /** What was left under [name], or `null`. */
    fun read(name: String): String?

    /** Throws away what is kept under [name]. */
    fun discard(name: String)
}

@Composable
internal fun OpenOutsideButton(onClick: () -> Unit) {
    // UI tests find this button by its test tag, and the element id labels its clicks. Changing
    // either value breaks whatever matches on it.
    PushButton(
        text = TextEditorStrings.OPEN,
        onClick = onClick,
        modifier = Modifier.testTag("settings-open-in-text-editor"),
        element = ElementId.OPEN_IN_TEXT_EDITOR,
    )
}

@Composable
internal fun OutsideStatus(outside: OutsideEdit?) {
    when (outside) {
        OutsideEdit.OPEN -> Label(TextEditorStrings.OPENED, Mac.type.caption, Mac.colors.secondaryLabel)
        OutsideEdit.FAILED -> StatusText(StatusKind.ERROR, TextEditorStrings.FAILED)
        // A null status draws nothing, so the row shows no status line.
        null -> Unit
    }
}
