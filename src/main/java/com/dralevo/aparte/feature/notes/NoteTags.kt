/*
 * Keeps the string tags for elements of the notes screen in one place, so code that sets a tag and
 * code that finds an element by it use the same values. Fixed elements get constants, and repeated
 * elements get a number appended to a prefix. For example, block(3) gives "note-block-3", and
 * formula(12, 3) gives "note-formula-12-3", which the hyphen keeps apart from formula(1, 23).
 */
package com.dralevo.aparte.feature.notes

/**
 * Etiquetas dos elementos do ecrã das notas, juntas num só sítio.
 */
object NoteTags {
    /**
     * Both notices begin with the text of ASSISTANT, so a prefix match on that tag also catches
     * them.
     */
    const val ARCHIVE_NOTICE = "note-assistant-archive-notice"
    const val LOCKED_NOTICE = "note-assistant-locked-notice"
    const val CLEAR_CHAT = "note-clear-chat"
    const val CLEAR_CHAT_SHEET = "note-clear-chat-sheet"
    const val FILL_SHEET = "note-fill-sheet"
    const val VIEW = "note-view"
    const val DROP_MENU = "note-drop-menu"
    const val TRANSCRIBE = "note-transcribe"
    const val EDITOR = "note-editor"
    const val SLASH_MENU = "note-slash-menu"
    /**
     * These tags share the "note-slash-" prefix with the numbered options from slash(), so options
     * must be matched by exact tag.
     */
    const val SLASH_TIP = "note-slash-tip"
    const val SLASH_TIP_CLOSE = "note-slash-tip-close"
    const val SLASH_SCROLL = "note-slash-scroll"
    const val PROMPT_LINE = "note-prompt-line"
    const val INLINE_RUNNING = "note-inline-running"
    const val ADD_LINE = "note-add-line"
    const val DELETE_BLOCK = "note-delete-block"
    const val REMOVE_WIDGET = "note-remove-widget"
    const val DROP = "note-drop"
    const val PREVIEW = "note-preview"
    const val DOCUMENT = "note-document"
    const val TITLE = "note-title"
    const val CLOSE = "note-close"
    const val CODE = "note-code"
    const val MODE = "note-mode"
    const val ATTACH = "note-attach"
    const val PRINT = "note-print"
    const val AUDIO_PLAY = "note-audio-play"
    const val AUDIO_SEEK = "note-audio-seek"
    const val AUDIO_TIME = "note-audio-time"
    const val ASSISTANT = "note-assistant"
    const val PANEL = "note-panel"
    const val SCOPE = "note-scope"
    const val CHAT = "note-chat"
    /**
     * BADGE and SOURCES extend this value, so the entry's tag is a prefix of theirs.
     */
    const val ENTRY = "note-entry"
    const val BADGE = "note-entry-badge"
    const val SOURCES = "note-entry-sources"
    const val REQUEST = "note-request"
    const val REPLY = "note-reply"
    const val ACTION = "note-action"
    const val INPUT = "note-input"
    const val SEND = "note-send"
    const val STOP = "note-stop"
    /**
     * The tags from undoAction() extend this value with "-action-" and a number.
     */
    const val UNDO = "note-undo"

    const val MODEL = "note-model"
    const val SUGGESTION = "note-suggestion"
    /**
     * The tags from choice() lack the final "s", so "note-choice-0" neither equals this tag nor
     * starts with it.
     */
    const val CHOICES = "note-choices"
    const val REPLY_TEXT = "note-reply-text"
    const val REPLY_FORMULAS = "note-reply-formulas"

    const val CITATION = "note-citation"
    const val ATTACH_REQUEST = "note-attach-request"
    const val NO_PROVIDER = "note-no-provider"

    /** Etiqueta do bloco que começa em [first]. */
    fun block(first: Int): String = "note-block-$first"

    /** Etiqueta da fórmula na linha e coluna dadas. */
    fun formula(line: Int, column: Int): String = "note-formula-$line-$column"

    /** Etiqueta da caixa de tarefa do bloco que começa em [first]. */
    fun task(first: Int): String = "note-task-$first"

    /** Etiqueta da opção [index] do menu da `/`. */
    fun slash(index: Int): String = "note-slash-$index"

    /** Etiqueta da acção de desfazer [index]. */
    fun undoAction(index: Int): String = "note-undo-action-$index"

    /** Etiqueta da escolha [index]. */
    fun choice(index: Int): String = "note-choice-$index"

}
