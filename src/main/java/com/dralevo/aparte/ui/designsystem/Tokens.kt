package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

/** A clickable wrapped in a focus ring of the given [shape]. */
fun Modifier.pressable(
    shape: Shape,
    onClick: () -> Unit,
    role: Role = Role.Button,
    enabled: Boolean = true,
): Modifier = focusRing(shape).clickable(enabled = enabled, onClick = onClick, role = role)
