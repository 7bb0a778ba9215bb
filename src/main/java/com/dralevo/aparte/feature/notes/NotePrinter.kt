package com.dralevo.aparte.feature.notes

/** Impressão das notas; cada plataforma traz a sua implementação. */
interface NotePrinter {
    /** Imprime o documento dado. */
    suspend fun print(document: PrintDocument)
}
