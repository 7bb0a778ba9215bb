package com.dralevo.aparte.ai.skills

/** O resultado do Ask Everything: a resposta para o chat ou a mensagem de erro. */
sealed interface EverythingResult {
    /**
     * Chat wraps a whole chat answer; Failed carries only the error message.
     */
    data class Chat(val answer: ChatAnswer) : EverythingResult
    data class Failed(val error: String) : EverythingResult
}
