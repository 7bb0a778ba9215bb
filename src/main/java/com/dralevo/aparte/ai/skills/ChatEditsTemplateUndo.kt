package com.dralevo.aparte.ai.skills

/**
 * Desfaz a criação de um modelo de nota: apaga-o, se houver id.
 */
internal fun ChatEdits.undoTemplate(id: String?) {
    // A null id is a no-op, and no template is deleted.
    if (id != null) templates.delete(id)
}
