package com.dralevo.aparte.app.desktop

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.WindowDecorations

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** How far the header steps right of the traffic lights. */
internal val TrafficLightsInset: Dp = 93.dp

/** The transcript header's traffic-lights inset (see [TrafficLightsInset]). */
internal val TranscriptLightsInset: Dp = 87.dp

/**
 * Reopen the window's real hit-test regions: every not-yet-consumed press is a
 * host-OS drag-move, and presses a control already took opt out until their
 * release.
 */
internal fun Modifier.titleBarHitTest(bar: WindowDecorations.CustomTitleBar?): Modifier =
    if (bar == null) this
    else pointerInput(bar) {
        // Read outside the restricted pointer scope, where suspend helpers such as this are
        // unavailable, so the loop can stop on cancellation.
        val context = currentCoroutineContext()
        awaitPointerEventScope {
            var inControl = false
            while (context.isActive) {
                // The Main pass runs after child controls, so a press a control took already shows
                // as consumed here.
                val event = awaitPointerEvent(PointerEventPass.Main)
                for (change in event.changes) {
                    if (change.isConsumed || inControl) {
                        // After a press lands on a control, later events stay with the app until
                        // release. A drag that leaves the control then never turns into a window
                        // move.
                        if (event.type == PointerEventType.Press) inControl = true
                        if (event.type == PointerEventType.Release) inControl = false
                        bar.forceHitTest(true)
                    } else {
                        // An unclaimed event goes to the title bar, which the host OS treats as a
                        // drag-move.
                        bar.forceHitTest(false)
                    }
                }
            }
        }
    }
