package com.dralevo.aparte.ai.skills

/**
 * Only Changed carries a new document body, and a `when` over a DocAnswer can cover all four cases
 * without an else branch.
 */
sealed interface DocAnswer {
    /** The document was changed; `document` is the new file body. */
    data class Changed(
        val reply: String,
        val document: String,
        val notes: List<DocNote> = emptyList(),
        val templates: List<DocTemplate> = emptyList(),
    ) : DocAnswer

    /** A reply only -- no change to the document. */
    data class Reply(
        val reply: String,
        val notes: List<DocNote> = emptyList(),
        val templates: List<DocTemplate> = emptyList(),
    ) : DocAnswer

    /** The returned document was rejected; `problems` lists why. */
    data class Invalid(val reply: String, val problems: List<String>) : DocAnswer

    /** The call itself failed. */
    data class Failed(val error: String) : DocAnswer
}
