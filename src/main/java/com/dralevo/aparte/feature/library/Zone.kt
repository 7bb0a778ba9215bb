package com.dralevo.aparte.feature.library

import androidx.compose.ui.geometry.Rect

/** A drop zone: a [DropTarget] with its bounds and an [edges] flag. */
internal data class Zone(
    val target: DropTarget,
    val bounds: Rect,
    val edges: Boolean,
)
