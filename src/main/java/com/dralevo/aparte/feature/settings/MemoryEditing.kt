package com.dralevo.aparte.feature.settings

/** O rascunho da edição da memória. [dirty] compara o texto com [original], para que apagar o
 * texto todo e digitar de novo com as mesmas palavras não conte como mudança.
 */
data class MemoryEditing(
    val text: String,
    val original: String = text,
) {
    /**
     * A fresh draft starts clean, because original defaults to text.
     */
    val dirty: Boolean
        get() = text != original
}
