package com.dralevo.aparte.app.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The app's mark for the menu bar and the tray: a plain placeholder, one solid disc in [draw]'s colour. */
object MacBrandMark {
    fun draw(color: Color): ImageVector =
        ImageVector.Builder("Aparte", 22.dp, 22.dp, 22f, 22f).apply {
            path(fill = SolidColor(color)) {
                moveTo(11f, 2f)
                arcTo(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11f, y1 = 20f)
                arcTo(9f, 9f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11f, y1 = 2f)
                close()
            }
        }.build()
}
