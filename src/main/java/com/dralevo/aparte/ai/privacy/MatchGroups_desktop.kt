package com.dralevo.aparte.ai.privacy

import kotlin.text.MatchGroup

/** The group's span, taken from its `range`. */
val MatchGroup.span: IntRange get() = range
