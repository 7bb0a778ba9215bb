/*
 * Checks that SystemMacTheme follows a SystemLook built from accessibility flags and a palette. It
 * records the theme values that the content reads on each composition, then swaps the look and
 * checks that the content recomposes with the new values. The expected values cover dark mode,
 * increased contrast, hairline width and readableOn.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MacThemeTest {
    /**
     * An opaque mid-grey in each of the MacPalette.SIZE slots, so that only the flags differ
     * between the looks.
     */
    private val grey = IntArray(MacPalette.SIZE) { 0xFF808080.toInt() }

    @Test
    fun themeFollowsTheSystemLookAndPicksReadableText() = runComposeUiTest {
        var look by mutableStateOf(SystemLook.of(MacAccessibility.DARK or MacAccessibility.INCREASE_CONTRAST, grey)!!)
        val seen = mutableListOf<List<Any>>()
        setContent {
            SystemMacTheme(look = look) {
                seen += listOf(
                    Mac.theme.dark, Mac.contrast.increased, Mac.contrast.hairline,
                    Mac.contrast.readableOn(Color(0xFFF0F0F0)), Mac.contrast.readableOn(Color(0xFF101030)),
                )
            }
        }
        waitForIdle()
        // Under increased contrast the hairline is 1 dp, and readableOn gives black on the light
        // fill and white on the dark one.
        assertEquals(listOf<Any>(true, true, 1.dp, Color.Black, Color.White), seen.last())

        look = SystemLook.of(0, grey)!!
        waitForIdle()
        val light = seen.last()
        assertFalse(light[0] as Boolean)
        assertFalse(light[1] as Boolean)
        assertEquals(0.5.dp, light[2])
        // Without increased contrast the caller's colour stands, even on a light fill.
        assertEquals(Color.White, light[3])
        // A palette of only three entries makes SystemLook.of give null.
        assertTrue(SystemLook.of(0, IntArray(3)) == null)
    }
}
