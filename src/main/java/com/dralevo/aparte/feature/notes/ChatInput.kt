package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ui.designsystem.Transfer

/** O campo do assistente: digitar, mandar, parar, anexar e o que for solto em cima dele. */
interface ChatInput {
    fun type(text: String)

    fun send()

    fun stop()

    fun attach()

    /** Recebe o que foi solto em cima do campo. */
    fun drop(transfer: Transfer): Boolean

    /** Tira o arquivo da fila, pela chave do chip. */
    fun removeFile(key: Int)

    /**
     * Takes the same chip key that removeFile uses to pick the file.
     */
    fun toggleImage(key: Int)
}
