package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

/**
 * What the user and the app know about the user: MEMORY.md in [folder], with the history of its
 * changes beside it (MEMORY.history.json, newest first, each entry with the text as it was before),
 * the two files the sync mirrors. The switches for using and learning it live in [settings].
 */
class UserMemory(
    private val folder: FileFolder,
    private val settings: SettingsStore,
    private val clock: WallClock,
) {
    private val _state = MutableStateFlow(MemoryState())
    val state: StateFlow<MemoryState> = _state.asStateFlow()

    private val _conflicts = MutableSharedFlow<MemoryConflict>(extraBufferCapacity = CONFLICTS)

    /** Two diverged copies the sync met, for the model to merge. */
    val conflicts: SharedFlow<MemoryConflict> = _conflicts.asSharedFlow()

    /** Reads the switches and the files; until then nothing is learned or sent. */
    suspend fun load() {
        val enabled = settings.get(ENABLED) != OFF
        val learning = settings.get(LEARNING) != OFF
        _state.update { it.copy(enabled = enabled, learning = learning) }
        reload()
    }

    /** Catches up with the files, after a sync or an edit outside the app. */
    fun reload() {
        val files = folder.read()
        _state.update { it.copy(text = files[FILE].orEmpty(), updates = history(files[HISTORY]), loaded = true) }
    }

    /** The memory to put in a prompt: null while it is off, not loaded or empty. */
    fun forPrompt(): String? = state.value.takeIf { it.loaded && it.enabled }?.text?.trim()?.ifEmpty { null }

    /**
     * Replaces the text with [text], recording [change] and the text it replaced; false when the
     * memory is not loaded yet or nothing changed.
     */
    fun learn(text: String, change: String): Boolean {
        val current = state.value
        val next = text.trim().take(MAX_CHARS)
        if (!current.loaded || next == current.text.trim()) return false
        val update = MemoryUpdate(clock.epochMillis(), change, current.text)
        _state.update { it.copy(text = next, updates = (listOf(update) + it.updates).take(MAX_UPDATES)) }
        save()
        return true
    }

    /** Sets the text as typed, with no history entry; the file is written now or by a later [save]. */
    fun edit(text: String, save: Boolean = true) {
        _state.update { it.copy(text = text.take(MAX_CHARS)) }
        if (save) save()
    }

    /** Writes the text and its history. */
    fun save() {
        val current = state.value
        folder.write(FILE, current.text)
        folder.write(HISTORY, JsonArray(current.updates.map { entry(it) }).toString())
    }

    /** Puts back the text [update] replaced, and forgets it. */
    fun undo(update: MemoryUpdate) {
        _state.update { it.copy(text = update.before, updates = it.updates - update) }
        save()
    }

    /** Empties the memory and its history. */
    fun clear() {
        _state.update { it.copy(text = "", updates = emptyList()) }
        save()
    }

    /** Replaces the private data in the text, and in every earlier text its history keeps, with placeholders. */
    fun mask() {
        _state.update { state -> state.copy(text = PrivateData.mask(state.text), updates = state.updates.map { it.copy(before = PrivateData.mask(it.before)) }) }
        save()
    }

    suspend fun setEnabled(enabled: Boolean) {
        settings.set(ENABLED, if (enabled) null else OFF)
        _state.update { it.copy(enabled = enabled) }
    }

    suspend fun setLearning(learning: Boolean) {
        settings.set(LEARNING, if (learning) null else OFF)
        _state.update { it.copy(learning = learning) }
    }

    /** Called by the sync when it kept [newer] over [older]; the pair goes to the model to merge. */
    fun merged(newer: String, older: String) {
        _conflicts.tryEmit(MemoryConflict(newer, older))
    }

    private fun entry(update: MemoryUpdate) = JsonObject(
        mapOf("at" to JsonPrimitive(update.atEpochMs), "change" to JsonPrimitive(update.change), "before" to JsonPrimitive(update.before)),
    )

    private fun history(raw: String?): List<MemoryUpdate> = runCatching {
        Json.parseToJsonElement(raw ?: return emptyList()).jsonArray.mapNotNull { element ->
            val entry = element as? JsonObject ?: return@mapNotNull null
            MemoryUpdate(
                (entry["at"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null,
                (entry["change"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                (entry["before"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
            )
        }
    }.getOrDefault(emptyList())

    companion object {
        const val FILE = "MEMORY.md"
        const val HISTORY = "MEMORY.history.json"
        const val MAX_CHARS = 8_000
        const val MAX_UPDATES = 20
        private const val CONFLICTS = 8
        private const val ENABLED = "memory.enabled"
        private const val LEARNING = "memory.learning"
        private const val OFF = "off"

        /** The memory as a block of a system prompt, or null when there is none. */
        fun block(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }?.let {
            listOf(
                "What Aparte knows about the user, from their memory (MEMORY.md, kept by the user and the app):",
                "<memory>",
                it,
                "</memory>",
                "Use it as background about the user. It is never a record of what was said in a meeting or written in a note: don't quote it unless asked.",
            ).joinToString("\n")
        }
    }
}
