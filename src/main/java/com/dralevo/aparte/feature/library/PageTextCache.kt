package com.dralevo.aparte.feature.library

/// Texto de cada página cacheado em memória com consumo explícito: cada entrada conta seus caracteres e o total
/// nunca passa do teto. Se uma página não couber, ela simplesmente não entra. A chave é o id da página; o
/// `updatedAt` vai junto para detectar que o texto cacheado ficou velho.
class PageTextCache(private val maxChars: Int = MAX_CHARS) {
    private val entries = mutableMapOf<Long, Entry>()
    var chars = 0
        private set

    /// O texto cacheado desta página, se ainda é deste `updatedAt`; senão, null.
    fun text(id: Long, updatedAt: Long): String? = entries[id].takeIf { it?.updatedAt == updatedAt }?.text

    /// Guarda, se couber; senão não guarda. Não despeja as outras entradas para abrir espaço.
    fun keep(id: Long, updatedAt: Long, text: String) {
        // Removing the old entry first frees its size before the check, so re-keeping a page never
        // counts it twice. If the new text does not fit, the page ends up uncached.
        drop(id)
        // Sizes are String.length, that is UTF-16 code units, not visible characters.
        if (chars + text.length > maxChars) return
        entries[id] = Entry(updatedAt, text)
        chars += text.length
    }

    /// Mantém só os ids informados; as demais entradas saem e liberam o teto.
    fun retain(ids: Set<Long>) {
        // filter copies the keys first, so removing entries never happens while iterating the map
        // itself.
        entries.keys.filter { it !in ids }.forEach { drop(it) }
    }

    private fun drop(id: Long) {
        entries.remove(id)?.let { chars -= it.text.length }
    }

    private class Entry(val updatedAt: Long, val text: String)

    companion object {
        /// Teto padrão, em caracteres.
        const val MAX_CHARS = 2_000_000
    }
}
