package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.common.localized

/** The "open in a text editor" control's copy, Portuguese first, English second.
 *  [OPEN] is the control's label; [OPENED] and [FAILED] report whether the editor opened. */
internal object TextEditorStrings {
    /**
     * Each string is a getter, not a stored val, so every read calls localized again instead of
     * keeping the first result.
     */
    val OPEN get() = localized("Abrir no editor de texto", "Open in Text Editor")
    val OPENED get() = localized(
        "O texto abriu no editor de texto. Salve lá e volte ao app: o texto aparece aqui para você conferir e salvar.",
        "The text opened in your text editor. Save it there and come back: it shows up here " +
            "for you to check and save.",
    )
    val FAILED get() = localized(
        "Não foi possível abrir o editor de texto.",
        "Couldn't open the text editor.",
    )
}
