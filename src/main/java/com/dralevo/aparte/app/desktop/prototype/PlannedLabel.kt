package com.dralevo.aparte.app.desktop.prototype

/** Which pre-call status a planned session shows: not started yet, or no transcript. */
internal enum class PlannedLabel { NOT_STARTED, NO_TRANSCRIPT }
