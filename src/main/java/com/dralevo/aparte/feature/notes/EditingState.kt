package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.allows

/**
 * The body's editing position plus the editor's layout coordinates.
 */
internal class EditingState(private val access: WriteAccess = AlwaysWritable) {
    /**
     * The open position. Writing null closes it.
     */
    private var open: EditSpot? by mutableStateOf(null)

    /**
     * A refused open is dropped without notice, so the previous spot, open or null, stays as it
     * was. Only this setter checks access; [prompt] and [editor] are set freely.
     */
    var spot: EditSpot?
        get() = open
        set(value) {
            // Opening needs write access; closing always goes through.
            if (value == null || access.allows()) open = value
        }

    /** The spot the AI prompt is open on. */
    var prompt: EditSpot? by mutableStateOf(null)

    /**
     * The editor's layout coordinates.
     */
    var editor: LayoutCoordinates? = null
}
