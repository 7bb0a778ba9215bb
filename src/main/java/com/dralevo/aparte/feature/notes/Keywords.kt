package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.common.TextFold

/**
 * Keyword extraction for the note chat. Terms become a fixed [STEM]-char
 * prefix of each folded word.
 */
object Keywords {
    /** Fixed stem length; terms are cut to their first [STEM] chars. */
    private const val STEM = 5
    /**
     * With MIN at 3, "de" is dropped and "ata" is kept.
     */
    private const val MIN = 3
    /**
     * For example, "what about budgets and budgeting" gives ["budge"]: stopwords go, and both
     * stems collapse into one.
     */
    private const val MAX = 8

    /**
     * Any run of characters that are neither letters nor digits splits words. Leading punctuation
     * yields an empty first piece, which the length filter or isNotEmpty drops.
     */
    private val split = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Stopwords are matched against folded whole words before the cut to STEM, so entries must be
     * written in folded form.
     */
    private val stop: Set<String> = (
        "para pra por com que quando onde quem qual quais sobre foi ser ter tem temos tinha " +
        "isso isto esse essa esta este aquele aquela meu minha nos nosso nossa voce voces eles " +
        "elas localize localizar encontre encontrar verifique verificar procure procurar " +
        "busque buscar mostre mostrar registrado registrada registro falou falaram disse " +
        "disseram falamos planejamos combinamos combinado ainda tal como sim nao mais menos " +
        "muito vez vezes aqui ali guardei ficou ficaram decidido decidimos decidiu sabe saber " +
        "diga quero queria preciso pode poderia fazer feito mim das dos nas nos " +
        "uma uns umas the and for with what when where who which about was were did does have " +
        "has had this that these those find show tell check from into our your their there " +
        "here please can could would should"
    ).split(' ').toSet()

    /** Folds text via [TextFold]. */
    fun fold(text: String): String = TextFold.fold(text)

    /**
     * Distinct folded terms of length >= [MIN] that are not stopwords, each
     * cut to its first [STEM] chars, at most [MAX] of them in question order.
     */
    fun of(question: String): List<String> =
        fold(question).split(split).asSequence()
            .filter { it.length >= MIN && it !in stop }
            .map { it.take(STEM) }.distinct().take(MAX).toList()

    /** All word prefixes (each folded and capped at [STEM] chars) in a text. */
    fun stems(text: String): Set<String> =
        fold(text).split(split).asSequence()
            .filter { it.isNotEmpty() }.map { it.take(STEM) }.toSet()
}
