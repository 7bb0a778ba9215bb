/*
 * Status messages for speaker naming, each a custom getter, so every read calls localized again
 * with the Portuguese text first and the English text second instead of keeping one stored string.
 */
package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.common.localized

/** Status copy for speaker naming (Portuguese and English). */
object SpeakerNameStrings {
    val NO_PROVIDER get() = localized(
        "Conecte um provedor de IA para sugerir os nomes.",
        "Connect an AI provider to suggest the names.",
    )
    val EMPTY get() = localized("A reunião não tem falas.", "The meeting has no speech.")
    val INVALID get() = localized(
        "A resposta do modelo não veio no formato esperado.",
        "The model's answer didn't come in the expected format.",
    )
}
