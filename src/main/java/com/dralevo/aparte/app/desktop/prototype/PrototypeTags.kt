package com.dralevo.aparte.app.desktop.prototype

/** Stable tags identifying prototype elements — one source of truth. */
internal object PrototypeTags {
    const val LIST = "proto-list"
    const val GROUP_ADD = "proto-group-add"
    const val NEW_RECORDING = "proto-new-recording"
    const val STATUS = "proto-status"
    const val NO_PROVIDER = "proto-no-provider"
    const val SHEET = "proto-sheet"
    const val NAME = "proto-name"
    const val TEXT = "proto-text"
    const val CONFIRM = "proto-confirm"
    const val BANNER = "proto-banner"
    const val START = "proto-start"
    const val STOP = "proto-stop"
    const val RECORD_NOW = "proto-record-now"

    /** A specific conversation row, by its id. */
    fun row(id: Long): String = "proto-row-$id"

    /**
     * Built from the entry's name, so renaming a PrepReply entry changes its tag; lowercase()
     * ignores the system locale, keeping tags identical on every machine.
     */
    fun reply(reply: PrepReply): String = "proto-reply-${reply.name.lowercase()}"
}
