/*
 * Converts timed words to and from a compact JSON array, mapping each through a private
 * serializable type so the stored form stays independent of the model class.
 */
package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.TimedWord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One encoding of timed words, kept in one place.
 */
object WordsJson {
    /**
     * Ignoring unknown keys lets decode accept entries carrying extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(words: List<TimedWord>): String =
        json.encodeToString(
            ListSerializer(Word.serializer()),
            words.map { Word(it.text, it.startMs, it.endMs) },
        )

    fun decode(value: String): List<TimedWord> =
        json.decodeFromString(ListSerializer(Word.serializer()), value)
            .map { TimedWord(it.text, it.startMs, it.endMs) }

    /**
     * Short keys give entries like {"w":"hi","s":0,"e":250}.
     */
    @Serializable
    private class Word(
        @SerialName("w") val text: String,
        @SerialName("s") val startMs: Long,
        @SerialName("e") val endMs: Long,
    )
}
