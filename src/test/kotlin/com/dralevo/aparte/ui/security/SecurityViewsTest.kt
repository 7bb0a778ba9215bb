/*
 * Exercises the PIN form and the unlock screen against in-memory controls. The PIN form test walks
 * through validation (length, then a case-sensitive repeat) and checks that submitting only opens
 * a confirm alert, with the PIN stored after Encrypt. The unlock test injects a `wait` lambda that
 * records the back-off delays instead of sleeping, so six failures take no real time.
 */
package com.dralevo.aparte.ui.security

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.core.secrets.MemorySecurityControl
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class SecurityViewsTest {
    /**
     * Unconfined, so the presenters' launched work runs at once on the test thread.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun ComposeUiTest.show(content: @Composable () -> Unit) =
        setContent { ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default), content) }

    @Test
    fun pinFormChecksTheNewPinAndItsRepeat() = runComposeUiTest {
        val control = MemorySecurityControl()
        // The mode must be set with start before the form is shown.
        val presenter = PinFormPresenter(control, scope).apply { start(PinMode.CREATE) }
        // Both the form and the alert are composed, so the alert can appear when the form is
        // submitted.
        show { PinForm(presenter); PinConfirmAlert(presenter) }

        onNodeWithTag(SecurityTags.PIN).performTextInput("short")
        // "short" has five characters, and the form reports that length.
        onNodeWithText(SecurityStrings.length(5)).assertExists()
        onNodeWithTag(SecurityTags.PIN).performTextReplacement("long enough")
        // The repeat differs only in the case of its last letter, and the test expects a mismatch.
        onNodeWithTag(SecurityTags.CONFIRM).performTextInput("long enougH")
        onNodeWithText(SecurityStrings.MISMATCH).assertExists()
        onNodeWithTag(SecurityTags.SUBMIT).assertIsNotEnabled()

        onNodeWithTag(SecurityTags.CONFIRM).performTextReplacement("long enough")
        onNodeWithTag(SecurityTags.SUBMIT).assertIsEnabled().performClick()
        // A new PIN is asked once more before it encrypts anything.
        assertNull(control.pin)
        onNodeWithText(SecurityStrings.ENCRYPT).performClick()
        waitForIdle()
        assertEquals("long enough", control.pin)
        assertEquals(PinMode.CREATE, presenter.state.value.done)
    }

    @Test
    fun unlockRefusesAWrongPinAndWaitsLongerAfterRepeatedFailures() = runComposeUiTest {
        val waits = mutableListOf<Long>()
        // Only "open sesame" unlocks, and each requested wait is recorded rather than slept.
        val presenter = UnlockPresenter(scope, unlock = { it == "open sesame" }, wait = { waits += it })
        show { UnlockScreen(presenter, onQuit = {}) }

        repeat(6) {
            onNodeWithTag(SecurityTags.UNLOCK_FIELD).performTextReplacement("guess $it")
            onNodeWithText(SecurityStrings.UNLOCK).performClick()
        }
        onNodeWithText(SecurityStrings.WRONG_PIN).assertExists()
        // Six failures produce exactly two waits, and the second is twice the first.
        assertEquals(listOf(5_000L, 10_000L), waits)

        onNodeWithTag(SecurityTags.UNLOCK_FIELD).performTextReplacement("open sesame")
        onNodeWithText(SecurityStrings.UNLOCK).performClick()
        waitForIdle()
        onNodeWithText(SecurityStrings.WRONG_PIN).assertDoesNotExist()
        // After six failures and one success the count still reads 6, so the test expects the
        // success neither to count as an attempt nor to clear the count.
        assertEquals(6, presenter.state.value.attempts)
    }
}
