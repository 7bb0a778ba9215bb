package com.dralevo.aparte.ai.llm

/** Provider-neutral level of how hard the model should think. */
enum class Effort { LOW, MEDIUM, HIGH }
