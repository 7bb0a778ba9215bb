package com.dralevo.aparte.ui.designsystem.markdown

/** An alert of a given kind and its optional title. */
data class Alert(val kind: AlertKind, val title: Inline?)
