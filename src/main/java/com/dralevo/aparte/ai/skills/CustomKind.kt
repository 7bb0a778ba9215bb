package com.dralevo.aparte.ai.skills

/** Kind of a customisable entry. */
enum class CustomKind { SKILL, TYPE }
