package com.dralevo.aparte.ui.designsystem.markdown

/** Kinds of [Alert]. */
enum class AlertKind { NOTE, TIP, IMPORTANT, WARNING, CAUTION }
