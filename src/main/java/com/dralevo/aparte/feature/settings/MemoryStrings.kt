/*
 * Holds every line of text for the memory settings register, with each entry passing its
 * Portuguese wording first and its English wording second to localized. Each property is a custom
 * getter, so localized runs again on every read and its result is not stored. SAVE and CANCEL
 * reuse CommonStrings rather than keeping their own wording. Only size takes input: it turns a
 * byte count and a ceiling into a localized "used of max" label through the private kilobytes
 * rounding.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized

/**
 * The words of the memory register, kept out of every composed surface. Pure text, so the
 * sizes are unit-testable without a Compose runtime.
 */
object MemoryStrings {
    /**
     * Decimal kilobytes of 1000 bytes, not 1024. Both the used size and the ceiling are divided by
     * this, so the two numbers in the label share one unit.
     */
    private const val KB = 1000

    val TITLE get() = localized("Memória", "Memory")

    val USE get() = localized("Usar memória", "Use Memory")
    val USE_DETAIL get() = localized(
        "Vai junto com cada pedido aos modelos",
        "Sent with every request to the models",
    )

    val LEARN get() = localized("Aprender com o uso", "Learn from Use")
    val LEARN_DETAIL get() = localized(
        "Ao fim de cada gravação, a partir do resumo",
        "At the end of each recording, from its summary",
    )
    val LEARN_NO_PROVIDER get() = localized(
        "Precisa de um provedor conectado",
        "Needs a connected provider",
    )

    val FOLDERS get() = localized(
        "Parte do que o Aparte aprende fica guardado em cada pasta. Veja na auditoria.",
        "Part of what Aparte learns is kept in each folder. See it in the audit.",
    )

    val INTRO get() = localized(
        "O Aparte guarda aqui o que aprende sobre você: as reuniões que se repetem, " +
            "o seu cargo, se você lidera pessoas, se está buscando emprego e o que está " +
            "fazendo agora. O arquivo é carregado ao abrir o app e, com o iCloud ligado, " +
            "vai também para os seus outros Macs.",
        "Aparte keeps here what it learns about you: the meetings that repeat, your " +
            "role, whether you lead people, whether you're looking for a job and what " +
            "you're working on now. The file is loaded when the app opens and, with " +
            "iCloud on, also goes to your other Macs.",
    )
    val OFF get() = localized(
        "Com a memória desligada, o texto continua guardado, mas não vai para os modelos.",
        "With memory off, the text is kept but isn't sent to the models.",
    )
    val PRIVACY get() = localized(
        "A memória vai para o provedor em todo pedido, inclusive nas reuniões de trabalho. " +
            "Nunca entram nela: áudio, trechos da transcrição, as suas anotações, dados " +
            "sensíveis e quem são as outras pessoas.",
        "Memory goes to the provider with every request, work meetings included. It " +
            "never holds audio, transcript excerpts, your notes, sensitive data, or who " +
            "the other people are.",
    )

    val REVEAL get() = localized("Mostrar no Finder", "Show in Finder")
    val EDIT get() = localized("Editar…", "Edit…")
    val EDIT_TITLE get() = localized("Editar a memória", "Edit Memory")
    val EDITED get() = localized("~ Editada no editor", "~ Edited in the editor")
    val EDITING get() = localized(
        "A memória está aberta no editor.",
        "The memory is open in the editor.",
    )
    val EDITOR_BODY get() = localized(
        "Seções com ##, uma informação por linha com -. O assistente ao lado muda a " +
            "memória pelo que você pedir, como “anote que agora lidero o time de " +
            "pagamentos” ou “deixe só o que importa nas próximas semanas”.",
        "Sections with ##, one fact per line with -. The assistant beside it changes " +
            "the memory as you ask, like “note that I now lead the payments team” " +
            "or “keep only what matters in the next few weeks”.",
    )
    /**
     * Taken from CommonStrings so this label always matches the shared wording used elsewhere.
     */
    val SAVE get() = CommonStrings.SAVE

    val CLEAR get() = localized("Limpar memória…", "Clear Memory…")
    val CLEAR_TITLE get() = localized("Limpar a memória?", "Clear the memory?")
    val CLEAR_BODY get() = localized(
        "O Aparte esquece o que aprendeu sobre você, e o arquivo volta ao modelo vazio. " +
            "Isso não pode ser desfeito.",
        "Aparte forgets what it learned about you, and the file goes back to the empty " +
            "template. This can't be undone.",
    )
    val CLEAR_CONFIRM get() = localized("Limpar", "Clear")
    val CANCEL get() = CommonStrings.CANCEL

    val UPDATES get() = localized("Últimas atualizações", "Recent Updates")
    val UNDO get() = localized("Desfazer", "Undo")
    val NO_UPDATES get() = localized("Nenhuma atualização ainda.", "No updates yet.")

    // How full the memory file is against its ceiling, in kilobytes with one decimal.
    fun size(bytes: Int, max: Int): String {
        // Portuguese uses a comma as the decimal separator and English a period. The ceiling is
        // cut to whole kilobytes by integer division: size(1234, 20500) gives "1.2 KB of 20 KB" in
        // English and "1,2 KB de 20 KB" in Portuguese.
        return localized(
            "${kilobytes(bytes, ',')} KB de ${max / KB} KB",
            "${kilobytes(bytes, '.')} KB of ${max / KB} KB",
        )
    }

    // Rounds to the nearest tenth of a kilobyte.
    private fun kilobytes(bytes: Int, separator: Char): String {
        // Counts whole tenths of a kilobyte, and adding 500 rounds a half tenth upward. For
        // example, 1234 bytes gives (12340 + 500) / 1000 = 12, and 1250 gives 13000 / 1000 = 13.
        // The multiplication is done in Int, so the result holds only for byte counts up to
        // Int.MAX_VALUE / 10.
        val tenths = (bytes * 10 + 500) / KB
        // Splits the tenths into a whole part and one digit. For example, 12 becomes "1" and "2",
        // and 5 becomes "0" and "5", so a value under one kilobyte still shows a leading zero.
        return "${tenths / 10}${separator}${tenths % 10}"
    }
}
