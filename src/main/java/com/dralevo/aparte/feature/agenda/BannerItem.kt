package com.dralevo.aparte.feature.agenda

/** An item laid out as a banner across columns [from]..[to] in the given [row]. */
data class BannerItem(val item: CalendarItem, val from: Int, val to: Int, val row: Int)
