package com.dralevo.aparte.app.desktop

/** A window's position/size in desktop space, in the form it is stored and restored. */
data class WindowFrame(
    val x: Int,
    val y: Int,
    val height: Int,
    /** The width the user chose; null uses the default width passed to [fitted]. */
    val width: Int? = null,
) {
    /**
     * Field order matches decode. A null width is left out, giving "10,20,600" or "10,20,600,800".
     */
    fun encode(): String = listOfNotNull(x, y, height, width).joinToString(",")

    /** Clamp onto the first of [screens] the frame overlaps: size into its bounds and
     * move the frame so it lies on that screen. Null when no screen overlaps the frame.
     * [minWidth] and [minHeight] floor the fitted size, even on a smaller screen. */
    fun fitted(
        screens: List<ScreenArea>,
        width: Int,
        minHeight: Int,
        minWidth: Int = width,
    ): WindowFrame? {
        val targetWidth = this.width ?: width
        val screen =
            screens.firstOrNull { s ->
                x < s.x + s.width && x + targetWidth > s.x && y < s.y + s.height && y + height > s.y
            } ?: return null
        // maxOf keeps the range valid when the screen is smaller than the minimum, since coerceIn
        // would throw. With minWidth 800 on a 640-wide screen, w is 800.
        val w = targetWidth.coerceIn(minWidth, maxOf(minWidth, screen.width))
        val h = height.coerceIn(minHeight, maxOf(minHeight, screen.height))
        return WindowFrame(
            x = x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - w)),
            y = y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - h)),
            height = h,
            width = if (this.width != null) w else null,
        )
    }

    companion object {
        fun decode(text: String?): WindowFrame? {
            if (text == null) return null
            val parts = text.split(',').map { it.trim().toIntOrNull() }
            if (parts.size !in 3..4 || parts.any { it == null }) return null
            val values = parts.map { it!! }
            // Non-positive sizes are rejected, but x and y may be negative.
            if (values[2] <= 0 || values.getOrNull(3)?.let { it <= 0 } == true) return null
            return WindowFrame(values[0], values[1], values[2], values.getOrNull(3))
        }
    }
}
