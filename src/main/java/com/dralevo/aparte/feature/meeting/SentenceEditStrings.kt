/*
 * Supplies Portuguese and English labels for the sentence editor and its AI correction flow. Every
 * label is a getter, so localized runs on each read instead of once at load. SAVE and CANCEL reuse
 * the shared common strings.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.session.LiveSentence

object SentenceEditStrings {
    val EDIT get() = localized("Editar texto…", "Edit Text…")
    val FIX get() = localized("Corrigir com IA", "Correct with AI")
    val RESTORE get() = localized("Restaurar original", "Restore Original")
    val EDITED get() = localized("editado", "edited")
    val FIXING get() = localized("Corrigindo…", "Correcting…")
    val NOTHING get() = localized("A IA não achou nada para corrigir nesta frase.", "The AI found nothing to correct in this sentence.")
    val FIELD get() = localized("Texto da frase", "Sentence text")
    val SAVE get() = CommonStrings.SAVE
    val CANCEL get() = CommonStrings.CANCEL
    val HINT get() = localized("Enter salva · Esc cancela", "Return saves · Esc cancels")
    /** "AI suggestion · <model>". */
    fun suggestion(model: String) = localized("Sugestão da IA · $model", "AI suggestion · $model")
    /** The original text, plus the correcting model if there is one. */
    fun tip(sentence: LiveSentence): String {
        // A null original still yields the label, followed by nothing.
        val base = localized("Texto original: ${sentence.original ?: ""}", "Original text: ${sentence.original ?: ""}")
        // Without a correcting model, the tooltip is just the original-text line.
        val edit = sentence.editedModel ?: return base
        // The model line is appended after a newline, which gives a two-line tooltip.
        return base + "\n" + localized("Corrigido com IA ($edit)", "Corrected with AI ($edit)")
    }
}
