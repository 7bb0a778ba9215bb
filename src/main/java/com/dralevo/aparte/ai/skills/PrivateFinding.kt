package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateKind
import com.dralevo.aparte.core.common.localized

/** What the check found in one source: how many items, and a count per kind. */
data class PrivateFinding(
    val source: PrivateSource,
    val items: Int,
    val counts: Map<PrivateKind, Int>,
) {
    /**
     * The when lists every PrivateSource, so adding a new source will not compile until it is
     * given a heading here.
     */
    val title: String get() = when (source) {
        PrivateSource.MEMORY -> localized("Mem\u00f3ria e o hist\u00f3rico dela", "Memory and its history")
        PrivateSource.CUSTOMIZATIONS -> localized("Skills e tipos de reuni\u00e3o", "Skills and meeting types")
        PrivateSource.ASSISTANTS -> localized("Assistentes", "Assistants")
    }
}
