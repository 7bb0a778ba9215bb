package com.dralevo.aparte.feature.notes

/** A sintaxe de um componente e a posição do cursor depois de entrar. */
data class SlashTemplate(val text: String, val caret: Int = text.length)
