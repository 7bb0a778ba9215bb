package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/** Copy for exporting the audit log and opening an export, bilingual like the rest of the shell. */
internal object DesktopAuditStrings {
    val EXPORT_TITLE: String get() = localized("Exportar auditoria", "Export Audit Log")
    val OPEN_TITLE: String get() = localized("Abrir exportação da auditoria", "Open Audit Export")
    val CLOSED: String get() = localized("A auditoria ainda não está aberta.", "The audit log isn't open yet.")
    val NOT_AN_EXPORT: String
        get() = localized("Este arquivo não é uma exportação da auditoria do Aparte.", "This file isn't an Aparte audit export.")
}
