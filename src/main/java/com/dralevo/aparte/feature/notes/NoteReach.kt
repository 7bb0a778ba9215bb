package com.dralevo.aparte.feature.notes

/** Decide quando um pedido ao assistente deve ir buscar outras notas. */
object NoteReach {
    /** Teto, em caracteres, da amostra das notas. */
    const val BUDGET_CHARS = 6_000

    // Pistas, já sem acentos, de que o pedido se refere a outras notas.
    private val CUES = listOf(
        "reuniao", "reunioes", "meeting",
        "outra nota", "outras notas", "nas notas", "minhas notas", "no caderno",
        "anotei", "anotado", "anotamos", "combinamos", "combinado",
        "decidimos", "decidido", "pendente", "pendencia", "ficou de",
        "falamos", "falaram", "conversamos", "transcricao",
        "daily", "1:1", "last meeting", "my notes", "other note", "other notes",
        "we decided", "we agreed", "pending", "discussed", "transcript",
    )

    /** A pergunta pede as notas? */
    fun wants(request: String): Boolean {
        // CUES are stored without accents, so the request goes through the same folding before
        // matching. Any cue found as a substring is enough, so "combinado" also matches
        // "combinados".
        val plain = Keywords.fold(request)
        return CUES.any { plain.contains(it) }
    }
}
