package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.PriceTier

/** A model the run called, the number of sends it received, and its tier. */
data class ModelUse(val name: String, val sends: Int, val tier: PriceTier?)
