package com.dralevo.aparte.feature.settings

/**
 * One turn of the chat. A turn with no reply, or a blank one, shows its request as [message].
 */
data class ChatEntry(
    val id: Int,
    /** The turn as the user phrased it. */
    val request: String,
    /** What the model answered. */
    val reply: String? = null,
    val error: String? = null,
    val problems: List<String> = emptyList(),
    val changed: Boolean = false,
    /** The name of the model that produced this turn. */
    val model: String? = null,
    /** Names of the files attached to the message this turn was run against. */
    val files: List<String> = emptyList(),
) {
    /** The reply if it has any text, otherwise the request. */
    val message: String get() = if (!reply.isNullOrBlank()) reply else request
}
