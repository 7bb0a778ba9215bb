package com.dralevo.aparte.app.desktop.prototype

/** Semantiske navn på kontrollene i innstillingene for prototypen. */
internal object PrototypeSettingsTags {
    const val MEMORY = "proto-memory"

    const val USE = "proto-memory-use"
    const val LEARN = "proto-memory-learn"
    const val EDITOR = "proto-memory-editor"

    const val CLEAR = "proto-memory-clear"

    const val CONFIRM = "proto-memory-confirm"

    const val PROVIDERS = "proto-providers"

    const val PROVIDER = "proto-provider"

    /** Navnet på angreknappen for minneoppføringen med denne id-en. */
    fun undo(id: Long): String = "proto-memory-undo-$id"

    /**
     * The enum constant's name is lowercased, so each section gets its own tag.
     */
    fun section(section: ProtoSettingsSection): String = "proto-settings-${section.name.lowercase()}"
}
