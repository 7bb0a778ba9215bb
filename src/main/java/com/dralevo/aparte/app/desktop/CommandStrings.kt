/*
 * Supplies every sentence the desktop commands report back to the model, each given as Portuguese
 * then English to `localized`. Every entry is a getter or function rather than a stored value, so
 * it is rebuilt on each use and follows the language in effect at that moment. The entries fall
 * into refusals for the current state (not ready, recording, nothing open, sync off),
 * confirmations after an action, and prompts when a query matched nothing or several items.
 * Titles, queries and section names are inserted inside curly quotes.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppCommand
import com.dralevo.aparte.core.common.localized

/**
 * The sentences the desktop's commands report back to the model, in the
 * current app language.
 */
object CommandStrings {
    /** The most titles a "found more" answer lists. */
    private const val MAX_OPTIONS = 5

    /**
     * [ChatCommands] answers with this whenever no [CommandTarget] has been registered yet.
     */
    val NOT_READY
        get() = localized(
            "O app ainda não está pronto para esse comando.",
            "The app isn't ready for that command yet.",
        )

    // -- Recording --
    val ALREADY_RECORDING
        get() = localized(
            "Já há uma gravação em andamento.",
            "A recording is already running.",
        )
    /**
     * These refusals describe the recording state that blocked a stop, pause or resume.
     */
    val NOT_RECORDING get() = localized("Não há gravação em andamento.", "No recording is running.")
    val NOT_PAUSED get() = localized("A gravação não está pausada.", "The recording isn't paused.")

    // -- Items --
    val NO_MEETING get() = localized("Nenhuma reunião está aberta.", "No meeting is open.")
    val NO_NOTE get() = localized("Nenhuma nota está aberta.", "No note is open.")
    val NO_ITEM get() = localized("Nada está aberto.", "Nothing is open.")

    /**
     * Besides refusing, it tells the user where in Settings to turn sync on.
     */
    val SYNC_OFF
        get() = localized(
            "A sincronização com o iCloud está desligada. Ligue em Ajustes › Privacidade e dados.",
            "iCloud sync is off. Turn it on in Settings › Privacy & Data.",
        )

    /** The sentence after a new recording opened. */
    fun started() = localized("Abri uma nova transcrição.", "I opened a new transcript.")
    fun paused() = localized("Pausei a gravação.", "I paused the recording.")
    fun resumed() = localized("A gravação continuou.", "The recording resumed.")
    fun stopped() = localized("Parei a gravação.", "I stopped the recording.")

    fun settings(section: String?) = when (section) {
        null -> localized("Abri os Ajustes.", "I opened Settings.")
        else -> localized("Abri os Ajustes › $section.", "I opened Settings › $section.")
    }

    /**
     * The unrecognized value is echoed back exactly as given.
     */
    fun unknownSection(value: String) = localized(
        "Não conheço a seção “$value” dos Ajustes.",
        "I don't know the “$value” section of Settings.",
    )

    // -- Sheets --
    fun opened(title: String) = localized("Abri “$title”.", "I opened “$title”.")
    fun renaming(title: String) =
        localized("Abri a renomeação de “$title”.", "I opened the rename for “$title”.")

    /**
     * This sentence only reports that a confirmation is waiting in the app; it doesn't say
     * anything was deleted.
     */
    fun deleting(title: String) = localized(
        "Confirme no app para apagar “$title”.",
        "Confirm in the app to delete “$title”.",
    )

    // -- No match --
    fun noMeeting(query: String) =
        localized("Não encontrei uma reunião com “$query”.", "I didn't find a meeting matching “$query”.")
    fun noNote(query: String) =
        localized("Não encontrei uma nota com “$query”.", "I didn't find a note matching “$query”.")
    fun noGroup(query: String) =
        localized("Não encontrei a pasta “$query”.", "I didn't find the folder “$query”.")

    /**
     * This prompt asks which meeting without naming the candidates; `which` is the variant that
     * lists titles.
     */
    fun whichMeeting() = localized(
        "Encontrei mais de uma reunião. Qual delas?",
        "I found more than one meeting. Which one?",
    )
    fun whichNote() = localized(
        "Encontrei mais de uma nota. Qual delas?",
        "I found more than one note. Which one?",
    )

    /** The sentence for a command run on a named item. */
    fun doneFor(command: AppCommand, title: String): String = when (command) {
        // Only export and copy have their own wording; any other command falls to the else branch
        // and reports a new note opened in the titled item.
        AppCommand.EXPORT_TRANSCRIPT ->
            localized("Abri a exportação da transcrição de “$title”.", "I opened the transcript export for “$title”.")
        AppCommand.COPY_TRANSCRIPT ->
            localized("Copiei a transcrição de “$title”.", "I copied the transcript of “$title”.")
        else -> localized("Abri uma anotação nova em “$title”.", "I opened a new note in “$title”.")
    }

    /** "Found more than one" — quotes the titles, not their ids. */
    fun which(titles: List<String>): String {
        // Uses joinToString's default ", " separator. For seven titles, only the first five
        // appear, as “A”, “B”, “C”, “D”, “E”.
        val shown = titles.take(MAX_OPTIONS).joinToString { "“$it”" }
        return localized("Encontrei mais de uma: $shown. Qual delas?", "I found more than one: $shown. Which one?")
    }

    /** The note that was created, or null when only the blank sheet opened. */
    fun newNote(title: String?): String = title?.let {
        // A non-null title means the note was actually created; a null title falls through to the
        // blank-sheet sentence.
        localized("Criei a nota “$it”.", "I created the note “$it”.")
    } ?: localized("Abri a folha da nota nova.", "I opened the new note sheet.")

    /** Refusal when a folder is already too deep to hold another. */
    val TOO_DEEP
        get() = localized(
            "Essa pasta já está no 8º nível; não cabe outra dentro dela.",
            "That folder is already 8 levels deep; no folder fits inside it.",
        )

    /** The folder that was created, or null when only the blank sheet opened. */
    fun newGroup(name: String?): String = name?.let {
        // Mirrors `newNote`: a name confirms a created folder, and null means only the empty sheet
        // was shown.
        localized("Criei a pasta “$it”.", "I created the folder “$it”.")
    } ?: localized("Abri a folha da pasta nova.", "I opened the new folder sheet.")

    /** The sentence for a command run on the open item. */
    fun done(command: AppCommand): String = when (command) {
        // Commands not listed here, including ones with their own sentence in `doneFor`, fall to
        // the generic "Done."
        AppCommand.EXPORT_TRANSCRIPT ->
            localized("Abri a exportação da transcrição.", "I opened the transcript export.")
        AppCommand.COPY_TRANSCRIPT -> localized("Copiei a transcrição.", "I copied the transcript.")
        AppCommand.NEW_MEETING_NOTE ->
            localized("Abri uma anotação nova na reunião.", "I opened a new note in the meeting.")
        AppCommand.CLOSE_ITEM -> localized("Fechei.", "Closed.")
        AppCommand.SEARCH -> localized("Abri a busca.", "I opened the search.")
        AppCommand.SYNC_NOW ->
            localized("Pedi a sincronização com o iCloud.", "I asked iCloud to sync.")
        else -> localized("Feito.", "Done.")
    }
}
