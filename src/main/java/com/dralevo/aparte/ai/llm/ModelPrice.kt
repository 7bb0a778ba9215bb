package com.dralevo.aparte.ai.llm

/**
 * What a model costs per million tokens: input and output.
 */
data class ModelPrice(
    val inputPerMillion: Double,
    val outputPerMillion: Double,
) {
    /**
     * One number for comparing models: input and output prices blended, with input
     * weighted [INPUT_WEIGHT] times as much as output.
     */
    val blended: Double
        get() = (INPUT_WEIGHT * inputPerMillion + outputPerMillion) / (INPUT_WEIGHT + 1.0)

    /**
     * Checked from the top down, and each bound is inclusive. ModelPrice(5.00, 25.00) blends to
     * (15 + 25) / 4 = 10, so it is HIGH.
     */
    val tier: PriceTier
        get() = when {
            blended >= VERY_HIGH_FROM -> PriceTier.VERY_HIGH
            blended >= HIGH_FROM -> PriceTier.HIGH
            blended >= MEDIUM_FROM -> PriceTier.MEDIUM
            else -> PriceTier.LOW
        }

    companion object {
        // Input counts three times as much as output in the blend.
        const val INPUT_WEIGHT = 3.0

        const val MEDIUM_FROM = 2.0
        const val HIGH_FROM = 7.0
        const val VERY_HIGH_FROM = 15.0
    }
}
