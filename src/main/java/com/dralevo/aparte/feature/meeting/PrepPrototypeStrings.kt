/*
 * Portuguese and English texts for the prep panel; each property is a getter, so localized runs on
 * every read.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.localized

object PrepPrototypeStrings {
    val PREP: String get() = localized("Preparação", "Preparation")

    val NO_PREP: String get() = localized("Sem preparação.", "No preparation.")

    /**
     * Same text as PrepStrings.PREP_HINT in both languages.
     */
    val PREP_HINT: String
        get() =
            localized(
                "O contexto e a preparação vão para a IA durante a reunião. As anotações, não.",
                "The context and the preparation go to the AI during the meeting. Notes don't.",
            )
}
