package com.dralevo.aparte.app.desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for the sidebar material to be **actually present** before switching the input sidebar from
 * opaque to translucent.
 *
 * [makeTransparent] returns `false` if it was superseded by a later call — com lo cual NO marcamos “en translúcido”.
 * Si se agota el [timeoutMs] (material que no llega), [enable] devuelve `false` y el input permanece opaco.
 */
class SidebarTranslucency(
    private val bridge: UiBridge?,
    private val windowTitle: String,
    private val timeoutMs: Long = TIMEOUT_MS,
    private val intervalMs: Long = INTERVAL_MS,
) {
    private val _translucent = MutableStateFlow(false)
    val translucent: StateFlow<Boolean> = _translucent.asStateFlow()

    /**
     * @param makeTransparent quita el fondo opaco del panel **y devuelve si ese intento sigue siendo el
     * vigente** (false = superseded por un intento más nuevo).
     * @return true si se aplicó la transparencia o ya estaba en translúcido; false si el material no llegó
     * a tiempo, no hay puente o el intento fue superseded.
     */
    suspend fun enable(makeTransparent: () -> Boolean): Boolean {
        // Once translucent, the state is never reset here, so later calls return true without
        // touching the bridge or calling makeTransparent again.
        if (_translucent.value) return true
        // With no bridge the input stays opaque and the state flow stays false.
        val b = bridge ?: return false
        // Queue an installation before polling.
        b.sidebarMaterial(windowTitle = windowTitle)
        // The loop only exits on READY, so a non-null result means the material arrived. With the
        // defaults of 2000 ms and 50 ms this makes at most about 40 polls.
        val ready = withTimeoutOrNull(timeoutMs) {
            var state = b.sidebarMaterialState(windowTitle = windowTitle)
            while (state != READY) {
                delay(intervalMs)
                // Only MISSING re-queues the installation. Any other state that is not READY just
                // waits for the next poll.
                if (state == MISSING) b.sidebarMaterial(windowTitle = windowTitle) // reanclar al handle
                state = b.sidebarMaterialState(windowTitle = windowTitle)
            }
        } != null
        if (!ready) return false
        // The flag flips only after the attempt confirms it is still current, so a superseded
        // attempt never marks the sidebar translucent.
        if (!makeTransparent()) return false // superseded → no clear state
        _translucent.value = true
        return true
    }

    companion object {
        const val READY = 1

        const val MISSING = -1
        const val TIMEOUT_MS = 2000L
        const val INTERVAL_MS = 50L
    }
}
