package com.dralevo.aparte.core.common

/** Fonte de leitura viva dos indicadores de recurso do processo. */
fun interface ProcessProbe {
    /**
     * Each call takes a new reading rather than returning a cached one.
     */
    fun sample(): ProcessSample
}
