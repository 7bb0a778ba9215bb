/*
 * Builds the display name, type label, suggested title and initial markdown text for each kind of
 * new page, with every string given in a Portuguese and an English form through `localized`. Every
 * body from `text` opens with a `---` frontmatter block holding a type line, followed by a `#
 * title` heading. `PageSearch.dropFrontMatter` skips that block when it builds snippets. For
 * expenses pages, the current month is derived from `now` in the given time zone.
 */
package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.PageKind
import kotlinx.datetime.TimeZone

/// Nome, tipo, título sugerido e corpo inicial das folhas novas, em português ou inglês conforme o idioma do app.
object PageTemplates {

    /**
     * Display name per kind; `kindLabel` falls back to it for every kind except PLAIN.
     */
    fun name(kind: PageKind): String = when (kind) {
        PageKind.PLAIN -> "Em branco".localized("Blank")
        PageKind.CALENDAR -> "Agenda".localized("Calendar")
        PageKind.EXPENSES -> "Gastos do mês".localized("Monthly expenses")
        PageKind.TRIP -> "Plano de viagem".localized("Trip plan")
    }

    /// Nome do TIPO como aparece na folha. Para o plain o tipo é "Nota"; os demais usam o próprio nome.
    fun kindLabel(kind: PageKind): String = if (kind == PageKind.PLAIN) "Nota".localized("Note") else name(kind)

    /// Título oferecido ao criar.
    fun defaultTitle(kind: PageKind, now: Long, timeZone: TimeZone): String = when (kind) {
        PageKind.PLAIN -> "Nova nota".localized("New note")
        PageKind.CALENDAR -> "Agenda".localized("Calendar")
        // Both forms call `month`, which picks its own language from `Language.current`, so the
        // month name matches the app language either way.
        PageKind.EXPENSES -> "Gastos · ${month(now, timeZone)}".localized("Expenses · ${month(now, timeZone)}")
        PageKind.TRIP -> "Nova viagem".localized("New trip")
    }

    /**
     * The title is inserted verbatim after `# `, so markdown inside it becomes part of the
     * heading.
     */
    fun text(kind: PageKind, title: String, now: Long, timeZone: TimeZone): String = when (kind) {
        PageKind.PLAIN -> "---\n${"tipo".localized("type")}: ${kindLabel(kind)}\n---\n# $title\n"

        // A agenda leva uma dica de uso logo depois do título.
        PageKind.CALENDAR -> "---\n${"tipo".localized("type")}: ${kindLabel(kind)}\n---\n# $title\n\n" + "> [!NOTE] Como usar\n> Peça ao assistente: “adicione academia amanhã às 7h”.\n"
            .localized("> [!NOTE] How to use\n> Ask the assistant: “add gym tomorrow at 7 am”.\n")
        PageKind.EXPENSES -> {
            val date = MeetingTime.local(now, timeZone).date
            // The month ordinal is zero-based, so it is shifted by one and padded to two digits:
            // ordinal 2 gives "03", making the key "<year>-03".
            val key = "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}"
            "---\n${"tipo".localized("type")}: ${"Gastos do mês".localized("Monthly expenses")}\n${"mês".localized("month")}: $key\n---\n# $title\n\n" +
                ("| Data | Descrição | Categoria | Forma | Valor |\n|---|---|---|---|---:|\n\n**Total do mês:** R$ 0,00\n\n## Parcelas em aberto\n").localized(
                    "| Date | Description | Category | Payment | Amount |\n|---|---|---|---|---:|\n\n**Month total:** 0.00\n\n## Open installments\n"
                )
        }
        // Destination and dates start as bracketed placeholders in the frontmatter, left for the
        // user or assistant to replace.
        PageKind.TRIP -> "---\n${"tipo".localized("type")}: ${"Plano de viagem".localized("Trip plan")}\n${"destino".localized("destination")}: ${"[DESTINO]".localized("[DESTINATION]")}\n${"datas".localized("dates")}: ${"[DATAS]".localized("[DATES]")}\n---\n# $title\n\n" +
            ("## Voos\n| Trecho | Data | Voo | Localizador |\n|---|---|---|---|\n\n## Hospedagem\n\n## Passeios\n\n## Câmbio\n| Data | Valor | Cotação | Total |\n|---|---:|---:|---:|\n\n## Anexos\n").localized(
                "## Flights\n| Route | Date | Flight | Booking |\n|---|---|---|---|\n\n## Lodging\n\n## Tours\n\n## Currency\n| Date | Amount | Rate | Total |\n|---|---:|---:|---:|\n\n## Attachments\n"
            )
    }

    private fun month(now: Long, timeZone: TimeZone): String {
        val date = MeetingTime.local(now, timeZone).date
        // Splitting on single spaces yields twelve names, indexed by month ordinal 0 to 11; any
        // language other than EN gets Portuguese.
        val names = if (Language.current == AppLanguage.EN) "January February March April May June July August September October November December".split(' ')
            else "Janeiro Fevereiro Março Abril Maio Junho Julho Agosto Setembro Outubro Novembro Dezembro".split(' ')
        return "${names[date.month.ordinal]} ${date.year}"
    }
}
