package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ModelPrice
import com.dralevo.aparte.ai.llm.ModelTarget

/** A model the user can pick, with its label, target, and optional group and price. */
data class ModelOption(
    val choice: ModelChoice,
    val label: String,
    val target: ModelTarget,
    val name: String = label,
    val group: String? = null,
    val price: ModelPrice? = null,
)
