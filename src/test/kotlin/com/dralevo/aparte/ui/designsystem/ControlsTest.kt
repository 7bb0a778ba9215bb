/*
 * Builds one column of design-system controls under a light theme with Full Keyboard Access on,
 * then drives it once with clicks and once with the keyboard. Each control's callback updates a
 * snapshot-state field and appends a line to `events`, so each test checks the order of the calls
 * and that no extra call happened by comparing the whole list. The sheet is composed only while
 * `sheet` is true, so the keyboard test sets it from the test body and waits for recomposition
 * before it sends Escape.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ControlsTest {
    /**
     * Each callback appends one string here; the tests compare the whole list, so a missing, extra
     * or reordered event fails them.
     */
    private val events = mutableListOf<String>()
    /**
     * Snapshot state, so a write from a callback or from the test body recomposes the content with
     * the new value.
     */
    private var text by mutableStateOf("")
    private var on by mutableStateOf(false)
    private var picked by mutableStateOf(0)
    private var lang by mutableStateOf(0)
    private var sheet by mutableStateOf(false)

    // Full Keyboard Access on, so buttons and switches take focus as they do for a keyboard user.
    private fun ComposeUiTest.controls() = setContent {
        ProvideMacTheme(MacTheme(false, MacPalette.Light, MacType.of(FontFamily.Default), MacAccessibility(fullKeyboardAccess = true))) {
            Column {
                PushButton("Go", { events += "go" }, Modifier.testTag("push"))
                Switch(on, { on = it; events += "switch $it" }, "Sync", Modifier.testTag("switch"))
                // The submit callback reads `text` when it fires, so "submit 1234" records what
                // the field held at that moment.
                TextInput(text, { text = it }, { events += "submit $text" }, { events += "cancel" }, Modifier.testTag("field"))
                SegmentedControl(listOf("Day", "Week"), picked, { picked = it; events += "segment $it" }, Modifier.testTag("segments"))
                // The picker gets no test tag; the tests find it by its content description,
                // "Language".
                PopupPicker("Language", listOf("English", "Português"), lang, { lang = it; events += "picked $it" })
                ListRow(selected = false, onClick = { events += "row" }, modifier = Modifier.testTag("row")) { Label("Row") }
                // Dismissing clears `sheet`, which removes the sheet from the composition and logs
                // "dismiss".
                if (sheet) Sheet("Sheet", { sheet = false; events += "dismiss" }, Modifier.testTag("sheet")) { Label("Body") }
            }
        }
    }

    @Test
    fun controlsRespondToClicks() = runComposeUiTest {
        controls()
        onNodeWithTag("push").performClick()
        onNodeWithTag("switch").performClick()
        // "Week" is the second segment, at index 1, which is why the log expects "segment 1".
        onNodeWithTag("segments").onChildren().filter(hasText("Week")).onFirst().performClick()
        onNodeWithContentDescription("Language").performClick()
        onNodeWithText("Português").performClick()
        onNodeWithTag("row").performClick()
        waitForIdle()
        // The field and the sheet are never used here, so no "submit", "cancel" or "dismiss" may
        // appear.
        assertEquals(listOf("go", "switch true", "segment 1", "picked 1", "row"), events)
    }

    @Test
    fun controlsRespondToTheKeyboard() = runComposeUiTest {
        controls()
        onNodeWithTag("push").requestFocus().performKeyInput { pressKey(Key.Enter) }
        onNodeWithTag("switch").requestFocus().performKeyInput { pressKey(Key.Spacebar) }
        // The field needs a click to take the text; the next two key presses go to the same node.
        onNodeWithTag("field").performClick().performTextInput("1234")
        onNodeWithTag("field").performKeyInput { pressKey(Key.Enter) }
        onNodeWithTag("field").performKeyInput { pressKey(Key.Escape) }
        onNodeWithTag("segments").onChildren().onFirst().requestFocus()
        // Right arrow from the first segment selects index 1.
        onNodeWithTag("segments").performKeyInput { pressKey(Key.DirectionRight) }
        onNodeWithContentDescription("Language").requestFocus().performKeyInput { pressKey(Key.Enter) }
        // The node that holds the options is focused and sent Escape, which closes the menu
        // without picking, so no "picked" event is expected.
        onNode(hasAnyChild(hasText("Português"))).requestFocus().performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Português").assertDoesNotExist()
        // An open sheet holds the focus: Escape closes it.
        sheet = true
        waitForIdle()
        onNodeWithTag("sheet").performKeyInput { pressKey(Key.Escape) }
        waitForIdle()
        // "picked" is missing from the list because the popup was left with Escape.
        assertEquals(listOf("go", "switch true", "submit 1234", "cancel", "segment 1", "dismiss"), events)
    }
}
