package com.dralevo.aparte.ai.llm

/**
 * Relative price tier.
 */
enum class PriceTier { LOW, MEDIUM, HIGH, VERY_HIGH }
