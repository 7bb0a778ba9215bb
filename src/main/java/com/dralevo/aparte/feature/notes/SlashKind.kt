package com.dralevo.aparte.feature.notes

// The components the slash menu offers.
enum class SlashKind { TEXT, H1, H2, H3, BULLET, NUMBERED, TASK, QUOTE, CALLOUT, CODE, TABLE, RULE, PROMPT }
