package com.dralevo.aparte.ui.designsystem

/**
 * The glyph names used to refer to icons across the design system.
 */
enum class Glyph {
    /**
     * Reordering or inserting entries shifts ordinal values; the names themselves stay stable.
     */
    PLUS, PAUSE, PLAY, STOP, INFO, CHEVRON_DOWN, CHEVRON_LEFT, CHEVRON_RIGHT,
    ARROW_DOWN, CLOSE, CLOSE_CIRCLE, COPY, REFRESH, TRASH, SIDEBAR,
    MIC, WAVEFORM, CLOUD, SPARKLES, HAND, FLOATING_BAR, TRANSCRIPT, QUESTION,
    SUMMARY, CHECKLIST, OPEN_WINDOW, ALERT, SPEAKER, LOCK, PERSON, NOTE, NOTE_ADD, EXPORT,
    ELLIPSIS, RETURN,

    DOCUMENT, FOLDER, CALENDAR, RECEIPT, AIRPLANE, PAPERCLIP, PRINTER, IMAGE, VIDEO,
    CHECK, UNDO, LIGHTBULB, ARROW_UP_RIGHT, EYE, EYE_SLASH, ARROW_UP, SEARCH,
}
