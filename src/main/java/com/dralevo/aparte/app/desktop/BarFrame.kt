package com.dralevo.aparte.app.desktop

/**
 * Where the floating bar hangs: its bottom-left corner in desktop space, so the bar grows upwards
 * when it gets taller. Stored as "x,bottom".
 */
data class BarFrame(val x: Int, val bottom: Int) {
    /** The window's top edge for a bar of [height]. */
    fun top(height: Int): Int = bottom - height

    fun encode(): String = "$x,$bottom"

    /** Moved onto the first of [screens] the bar overlaps; null when no screen overlaps it. */
    fun fitted(screens: List<ScreenArea>, width: Int, height: Int): BarFrame? {
        val screen = screens.firstOrNull { s ->
            x < s.x + s.width && x + width > s.x && top(height) < s.y + s.height && bottom > s.y
        } ?: return null
        return BarFrame(
            x = x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - width)),
            bottom = bottom.coerceIn(screen.y + height, maxOf(screen.y + height, screen.y + screen.height)),
        )
    }

    companion object {
        /** Space left under a bar placed by [default]. */
        private const val MARGIN = 96

        /** Centred near the bottom of [screen]. */
        fun default(screen: ScreenArea, width: Int): BarFrame =
            BarFrame(screen.x + (screen.width - width) / 2, screen.y + screen.height - MARGIN)

        fun decode(text: String?): BarFrame? {
            val parts = text?.split(',')?.map { it.trim().toIntOrNull() } ?: return null
            if (parts.size != 2 || parts.any { it == null }) return null
            return BarFrame(parts[0]!!, parts[1]!!)
        }
    }
}
