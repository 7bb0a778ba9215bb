/*
 * Enumerates every command the assistant may emit, each with its wire id, the argument names it
 * takes and any alternative ids. The companion maps a raw id onto an entry, which AppCommandCall
 * then pairs with argument values.
 */
package com.dralevo.aparte.ai.skills

/**
 * The whitelist the assistant may emit: what it can DO, and the arguments each act takes.
 */
enum class AppCommand(
    val id: String,
    val args: List<String> = emptyList(),
    val aliases: List<String> = emptyList(),
) {
    // Recording.
    START_TRANSCRIPTION("start_transcription"),
    PAUSE_TRANSCRIPTION("pause_transcription"),
    RESUME_TRANSCRIPTION("resume_transcription"),
    STOP_TRANSCRIPTION("stop_transcription"),

    // Navigation.
    OPEN_SETTINGS("open_settings", listOf("section")),

    // Settings.
    CHANGE_SETTING("change_setting", listOf("setting", "value")),

    // Libraries.
    OPEN_MEETING("open_meeting", listOf("title")),
    RENAME_MEETING("rename_meeting", listOf("title")),
    DELETE_MEETING("delete_meeting", listOf("title")),
    EXPORT_TRANSCRIPT("export_transcript", listOf("title")),
    COPY_TRANSCRIPT("copy_transcript", listOf("title")),
    NEW_MEETING_NOTE("new_meeting_note", listOf("title")),
    OPEN_NOTE("open_note", listOf("title")),
    NEW_NOTE("new_note", listOf("title", "folder")),
    RENAME_NOTE("rename_note", listOf("title")),
    DELETE_NOTE("delete_note", listOf("title")),
    /**
     * The alias lets of("new_group") resolve to this entry as well.
     */
    NEW_FOLDER("new_folder", listOf("name", "parent"), listOf("new_group")),

    // Screen ops.
    CLOSE_ITEM("close_item"),
    SEARCH("search", listOf("query")),
    TOGGLE_SIDEBAR("toggle_sidebar"),
    TOGGLE_INFO("toggle_info"),
    TOGGLE_MEETING_NOTES("toggle_meeting_notes"),
    TOGGLE_FLOATING_BAR("toggle_floating_bar"),
    FULL_SCREEN("full_screen"),
    MINIMIZE("minimize"),
    ZOOM("zoom"),
    SYNC_NOW("sync_now"),

    // Preference editors.
    EDIT_MEMORY("edit_memory", listOf("change")),
    EDIT_SKILL("edit_skill", listOf("name", "change")),
    EDIT_TYPE("edit_type", listOf("name", "change")),
    /**
     * Both edit_agent and edit_assistant resolve to this command.
     */
    EDIT_AGENT("edit_agent", listOf("name", "change"), listOf("edit_assistant")),
    EDIT_TEMPLATE("edit_template", listOf("name", "change")),
    ;

    companion object {
        /** Resolves a wire id (any case, whitespace-trimmed) to the command, or null —
         *  id or alias. */
        fun of(id: String): AppCommand? {
            // Every id and alias is already lowercase, so lowercasing the key alone is enough;
            // e.g. " Stop_Transcription " becomes stop_transcription.
            val key = id.trim().lowercase()
            // Returns the first entry in declaration order whose id or alias equals the key; no id
            // or alias is shared between entries, so at most one can match.
            return entries.firstOrNull { key == it.id || key in it.aliases }
        }
    }
}
