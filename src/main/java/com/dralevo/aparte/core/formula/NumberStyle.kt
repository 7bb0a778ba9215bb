package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.Language

/**
 * The thousands/decimal convention of a pasted report, detected from the text
 * itself: `1.234,56` ([COMMA]) versus `1,234.56` ([DOT]).
 *
 * Detection runs in order: full grouped numbers, then Portuguese versus English
 * vocabulary, then short decimal shapes, and finally [Language.pick].
 */
enum class NumberStyle(val decimal: Char, val group: Char) {
    COMMA(decimal = ',', group = '.'),
    DOT(decimal = '.', group = ',');

    companion object {
        // Word lists used only to break a tie between the grouped-number counts.
        private val PT = setOf("de", "da", "do", "das", "dos", "que", "para", "com", "não", "em", "os", "as", "uma", "um", "é", "na", "no", "foram", "foi", "compra", "venda", "vendidos", "comprado", "comprados", "investidos", "valor", "preço", "mês", "quantidade", "corretagem", "ações", "reais", "pelo", "pela", "mais", "também", "sobre", "até")
        private val EN = setOf("the", "and", "of", "to", "with", "for", "is", "are", "was", "in", "on", "this", "that", "bought", "sold", "buy", "sell", "price", "amount", "quantity", "fee", "fees", "month", "shares", "from", "by", "it", "at")
        private val WORD = Regex("[\\p{L}]+")
        /**
         * The lookahead allows only one or two fraction digits, so `3,5` counts here but `1,234`
         * does not.
         */
        private val COMMA_DECIMAL = Regex("\\d,\\d{1,2}(?!\\d)")
        private val DOT_DECIMAL = Regex("\\d\\.\\d{1,2}(?!\\d)")
        private val DOT_GROUPED = Regex("\\d,\\d{3}\\.\\d")
        private val COMMA_GROUPED = Regex("\\d\\.\\d{3},\\d")

        fun of(text: String): NumberStyle {
            // A number with both a group separator and a decimal mark names the
            // style outright.
            val fromGrouping = DOT_GROUPED.findAll(text).count() - COMMA_GROUPED.findAll(text).count()
            // A positive difference means more `1,234.5` shapes than `1.234,5` shapes.
            if (fromGrouping != 0) return if (fromGrouping > 0) DOT else COMMA

            // Otherwise the majority of known Portuguese or English words decides.
            var fromWords = 0
            // The word lists are lowercase, so capitalised words still match.
            val lowercased = text.lowercase()
            WORD.findAll(lowercased).forEach {
                // Each occurrence counts, and a positive total means more Portuguese words.
                if (it.value in PT) fromWords++
                if (it.value in EN) fromWords--
            }
            if (fromWords != 0) return if (fromWords > 0) COMMA else DOT

            val fromShape = COMMA_DECIMAL.findAll(text).count() - DOT_DECIMAL.findAll(text).count()
            if (fromShape != 0) return if (fromShape > 0) COMMA else DOT
            // Reached only when every count ties, including for empty text.
            return Language.pick(COMMA, DOT)
        }
    }
}
