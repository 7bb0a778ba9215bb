package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

/**
 * Calls [onShown] once, after the first frame following [ready] has been drawn. It waits two
 * frames, so the pixels have reached the screen, not just composition.
 */
@Composable
fun FirstUsableFrame(ready: Boolean, onShown: () -> Unit) {
    // A new onShown lambda is picked up without restarting the frame wait.
    val shown by rememberUpdatedState(onShown)
    var fired by remember { mutableStateOf(false) }
    LaunchedEffect(ready, fired) {
        if (ready && !fired) {
            withFrameNanos {}
            withFrameNanos {}
            // Changing this key restarts the effect, which then skips, so onShown runs only once.
            fired = true
            shown()
        }
    }
}
