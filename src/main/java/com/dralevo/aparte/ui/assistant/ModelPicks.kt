package com.dralevo.aparte.ui.assistant

import com.dralevo.aparte.ai.llm.PriceTier
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ui.designsystem.MenuTag
import com.dralevo.aparte.ui.designsystem.PickerOption
import com.dralevo.aparte.ui.designsystem.TagTone

/** The models as picker options, grouped by connection and tagged with their price tier. */
fun List<ModelOption>.picks(): List<PickerOption> =
    map { PickerOption(it.label, it.group, it.name, it.price?.tier?.let(::priceTag)) }

/** The analytics value of each pick, the model's id, after [defaultValue] when the picker leads with one. */
fun List<ModelOption>.trackedValues(defaultValue: String? = null): List<String> =
    listOfNotNull(defaultValue) + map { it.choice.modelId }

/** A price tier as a tag: one to four dollar signs, from green to purple. */
internal fun priceTag(tier: PriceTier): MenuTag = MenuTag(
    "$".repeat(tier.ordinal + 1),
    when (tier) {
        PriceTier.LOW -> TagTone.GREEN
        PriceTier.MEDIUM -> TagTone.YELLOW
        PriceTier.HIGH -> TagTone.RED
        PriceTier.VERY_HIGH -> TagTone.PURPLE
    },
)
