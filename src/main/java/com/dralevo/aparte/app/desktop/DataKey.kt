package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.vault.SealedFiles

/** Chave em memória + a fachada de arquivos selados derivada dela. */
class DataKey(val bytes: ByteArray) {
    /**
     * Built once, when the DataKey is constructed from these bytes.
     */
    val files = SealedFiles(bytes)
}
