package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.InsightItem

internal fun insight(card: AssistantCard, items: List<InsightItem>): String {
    val body =
        if (items.isEmpty()) AssistantStrings.NOTHING_TO_ADD
        else
            items.joinToString("\n\n") { item ->
                buildList {
                    // Skipping an empty title avoids a blank first line in that item.
                    if (item.title.isNotEmpty()) add(item.title)
                    item.meeting?.let { add("${AssistantStrings.FROM_MEETING}: $it") }
                    item.knowledge?.let { add("${AssistantStrings.FROM_MODEL}: $it") }
                }
                    .joinToString("\n")
            }
    // A null question drops out entirely, so the result starts with the body rather than a blank
    // line.
    return listOfNotNull(card.question?.let { "“$it”" }, body).joinToString("\n\n")
}
