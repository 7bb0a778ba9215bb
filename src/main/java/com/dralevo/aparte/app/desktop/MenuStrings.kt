/*
 * Supplies every menu-bar title as a Portuguese/English pair, with the Portuguese text always
 * passed first to localized and to Language.pick. Each title is a getter rather than a stored
 * value, so the language choice is made again on every read. The Application menu is handled apart
 * from the rest: APP_MENU returns the Portuguese mapping only when Portuguese is picked, and
 * appMenuSpec flattens it into tab-separated lines. Those lines keep the {app} placeholder for the
 * caller to substitute; for English, appMenuSpec returns an empty string.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.localized

/**
 * The titles used in the menu bar, each as a localized value.
 */
object MenuStrings {
    // The Application menu: English title to Portuguese title.
    private val portugueseAppMenu: List<Pair<String, String>> = listOf(
        "About {app}" to "Sobre o {app}",
        "Settings…" to "Ajustes…",
        "Preferences…" to "Ajustes…",
        "Services" to "Serviços",
        "Hide {app}" to "Ocultar {app}",
        "Hide Others" to "Ocultar Outros",
        "Show All" to "Mostrar Tudo",
        "Quit {app}" to "Encerrar {app}",
    )

    // Empty when the app language is English.
    val APP_MENU: List<Pair<String, String>> get() = Language.pick(portugueseAppMenu, emptyList())

    /** Placeholder for the app name in the Application menu titles. */
    const val APP = "{app}"

    /** The whole Application menu as one string: one line per row, English and Portuguese separated by a tab. */
    fun appMenuSpec(): String =
        APP_MENU.joinToString("\n") { (english, portuguese) -> "$english\t$portuguese" }

    // The six top-level categories.
    val FILE get() = localized("Arquivo", "File")
    val EDIT get() = localized("Editar", "Edit")
    val VIEW get() = localized("Visualizar", "View")
    val MEETING get() = localized("Reunião", "Meeting")
    val WINDOW get() = localized("Janela", "Window")
    val HELP get() = localized("Ajuda", "Help")

    // The recording lifecycle.
    val NEW_RECORDING get() = localized("Nova gravação", "New Recording")
    /**
     * PAUSE and RESUME are separate titles; nothing here decides which one is shown.
     */
    val PAUSE get() = localized("Pausar gravação", "Pause Recording")
    val RESUME get() = localized("Continuar gravação", "Resume Recording")
    val STOP get() = localized("Parar gravação", "Stop Recording")

    // Folders, export, print.
    val NEW_GROUP get() = localized("Nova pasta…", "New Folder…")
    /**
     * EXPORT names the transcript, while EXPORT_NOTE names the note as Markdown, so the two
     * entries stay distinct in both languages.
     */
    val EXPORT get() = localized("Exportar transcrição…", "Export Transcript…")
    val PRINT get() = localized("Imprimir nota…", "Print Note…")
    val EXPORT_NOTE get() = localized("Exportar nota em Markdown…", "Export Note as Markdown…")

    // Document and Window lifecycle.
    val CLOSE get() = localized("Fechar janela", "Close Window")

    // Edit.
    val UNDO get() = localized("Desfazer", "Undo")
    val REDO get() = localized("Refazer", "Redo")
    val CUT get() = localized("Recortar", "Cut")
    /**
     * COPY reuses CommonStrings.COPY instead of its own pair, so this menu title changes whenever
     * that shared string does.
     */
    val COPY get() = CommonStrings.COPY
    val PASTE get() = localized("Colar", "Paste")
    val SELECT_ALL get() = localized("Selecionar Tudo", "Select All")
    val FIND get() = localized("Buscar", "Find")

    // View.
    val SHOW_SIDEBAR get() = localized("Mostrar barra lateral", "Show Sidebar")
    /**
     * Each Show/Hide pair supplies both titles, and choosing one by the current state is left to
     * the caller, as it is for ENTER_FULL_SCREEN and EXIT_FULL_SCREEN.
     */
    val HIDE_SIDEBAR get() = localized("Ocultar barra lateral", "Hide Sidebar")
    val SHOW_INFO get() = localized("Mostrar informações", "Show Info")
    val HIDE_INFO get() = localized("Ocultar informações", "Hide Info")
    val SHOW_NOTES get() = localized("Mostrar anotações", "Show Notes")
    val HIDE_NOTES get() = localized("Ocultar anotações", "Hide Notes")
    val NEW_NOTE get() = localized("Nova anotação", "New Note")
    val SHOW_CALENDAR get() = localized("Mostrar calendário", "Show Calendar")
    val HIDE_CALENDAR get() = localized("Ocultar calendário", "Hide Calendar")
    /**
     * DAY, WEEK, MONTH and LIST are plain view names with no ellipsis, unlike titles such as
     * RENAME that open further input.
     */
    val DAY get() = localized("Dia", "Day")
    val WEEK get() = localized("Semana", "Week")
    val MONTH get() = localized("Mês", "Month")
    val LIST get() = localized("Lista", "List")
    val GO_TO_TODAY get() = localized("Ir para hoje", "Go to Today")
    val ENTER_FULL_SCREEN get() = localized("Entrar em Tela Cheia", "Enter Full Screen")
    val EXIT_FULL_SCREEN get() = localized("Sair da Tela Cheia", "Exit Full Screen")

    // The open meeting.
    val RENAME get() = localized("Renomear…", "Rename…")
    val COPY_TRANSCRIPT get() = localized("Copiar transcrição", "Copy Transcript")
    val DELETE get() = localized("Apagar reunião…", "Delete Meeting…")

    // Window, Help and debug.
    val MINIMIZE get() = localized("Minimizar", "Minimize")
    /**
     * The Portuguese and English texts are identical here, so the title reads "Zoom" whichever
     * language is picked.
     */
    val ZOOM get() = localized("Zoom", "Zoom")
    val SHOW_BAR get() = localized("Mostrar barra flutuante", "Show Floating Bar")
    val HIDE_BAR get() = localized("Esconder barra flutuante", "Hide Floating Bar")
    val MEASUREMENTS get() = localized("Medições", "Measurements")
    val AUDIT get() = localized("Auditoria…", "Audit…")
    val PRIVACY get() = localized("Privacidade e envios…", "Privacy and Sharing…")
}
