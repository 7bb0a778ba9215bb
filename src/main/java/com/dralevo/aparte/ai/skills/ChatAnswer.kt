package com.dralevo.aparte.ai.skills

/**
 * Resposta do chat: o texto da resposta ([reply]), os números citados ([cited]) e as etapas
 * percorridas ([steps]).
 */
data class ChatAnswer(
    val reply: String,
    val cited: List<Int>,
    val steps: List<QueryResult>,
    val sends: Int,
    val memory: Boolean,
    /** Abriu alguma pasta nesta resposta? */
    val folders: Boolean = false,
)
