package com.dralevo.aparte.app.desktop.prototype

/** Where a planned session appears: pinned to the top, or sorted into its creation-day section. */
internal enum class PlannedPlacement { TOP, CREATION_DAY }
