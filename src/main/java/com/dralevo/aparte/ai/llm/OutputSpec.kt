package com.dralevo.aparte.ai.llm

import kotlinx.serialization.json.JsonObject

/**
 * What shape the model's reply takes.
 */
sealed interface OutputSpec {
    /**
     * A free-form text reply with no schema to follow.
     */
    data object Markdown : OutputSpec

    /**
     * A structured reply described by [schema], a JSON Schema object, under the given [name].
     */
    data class Json(val name: String, val schema: JsonObject) : OutputSpec
}
