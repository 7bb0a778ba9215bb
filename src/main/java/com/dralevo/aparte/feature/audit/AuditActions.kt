/*
 * Turns stored audit entries into display names, and the counter keys they carry into display
 * labels. Each name is a pair of texts, Portuguese first and English second, and the pair goes
 * through localized to get the string shown. The title map is keyed by both category and action,
 * so the same action id under two categories can have different names. Each action name may
 * contain the {summary} placeholder, which title fills from the entry. Entries with no mapped name
 * fall back to their raw action and summary. The known property exposes the mapped (category,
 * action) keys.
 */
package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.common.localized

/**
 * The name of an audit entry, and the name of each thing it counted.
 *
 * The trail keeps a technical id per action, such as `folder_memory_updated`.
 * Screens show what the id means.
 */
object AuditActions {

    /**
     * Each line nests infix to calls, which run left to right. So AuditCategory.AUDIT to "purge"
     * to (pt to en) builds Pair(Pair(AUDIT, "purge"), Pair(pt, en)), and mapOf uses the left pair
     * as the key. Lookups match the category and the exact, case-sensitive action string. If two
     * lines had the same key, mapOf would keep the later one. An action whose text has no
     * {summary} will never show the entry's summary. The network "request" entry is only the
     * placeholder, so its title is just the summary.
     */
    private val titles: Map<Pair<AuditCategory, String>, Pair<String, String>> = mapOf(
        AuditCategory.AUDIT to "purge" to ("Limpeza da retenção" to "Retention cleanup"),
        AuditCategory.AUDIT to "forget" to
            ("Conteúdo apagado junto com a origem" to "Content erased with its source"),
        AuditCategory.AUDIT to "clear" to ("Auditoria apagada" to "Audit erased"),
        AuditCategory.AUDIT to "dropped" to
            ("Eventos perdidos com a fila cheia" to "Events lost with a full queue"),
        AuditCategory.AUDIT to "settings" to
            ("Ajustes da auditoria mudaram" to "Audit settings changed"),
        AuditCategory.AUDIT to "reset" to
            (
                "Auditoria recomeçada: o arquivo não abria com a chave" to
                    "Audit restarted: the file did not open with the key"
                ),
        AuditCategory.NETWORK to "request" to ("{summary}" to "{summary}"),
        AuditCategory.NETWORK to "loopback_open" to
            ("Porta do retorno do login aberta" to "Sign-in return port opened"),
        AuditCategory.NETWORK to "loopback_request" to
            ("Retorno do login recebido" to "Sign-in return received"),
        AuditCategory.NETWORK to "loopback_close" to
            ("Porta do retorno do login fechada" to "Sign-in return port closed"),
        AuditCategory.NETWORK to "browser_open" to
            ("Página de login aberta no navegador" to "Sign-in page opened in the browser"),
        AuditCategory.AI_ACTIONS to "title_set" to
            ("A IA deu o título “{summary}”" to "The AI set the title “{summary}”"),
        AuditCategory.AI_ACTIONS to "names_suggested" to
            ("A IA sugeriu {summary} nomes de pessoas" to "The AI suggested {summary} people's names"),
        AuditCategory.AI_ACTIONS to "memory_learned" to
            ("A IA atualizou a memória: {summary}" to "The AI updated the memory: {summary}"),
        AuditCategory.AI_ACTIONS to "folder_memory_updated" to
            (
                "A IA atualizou a memória da pasta {summary}" to
                    "The AI updated the folder memory {summary}"
                ),
        AuditCategory.AI_ACTIONS to "folder_memory_split" to
            (
                "A memória geral passou fatos para as pastas: {summary}" to
                    "The general memory moved facts to the folders: {summary}"
                ),
        AuditCategory.AI_ACTIONS to "folder_memory_promoted" to
            (
                "Um fato da pasta subiu para a memória geral: {summary}" to
                    "A folder fact moved up to the general memory: {summary}"
                ),
        AuditCategory.AI_ACTIONS to "note_edited" to
            ("A IA propôs uma edição em “{summary}”" to "The AI proposed an edit to “{summary}”"),
        AuditCategory.SUSPICIOUS to "injection_neutralized" to
            (
                "Instrução escondida neutralizada antes do envio" to
                    "Hidden instruction neutralized before sending"
                ),
        AuditCategory.MICROPHONE to "capture_on" to
            ("Microfone e áudio do sistema ligados" to "Microphone and system audio on"),
        AuditCategory.MICROPHONE to "capture_paused" to ("Captura pausada" to "Capture paused"),
        AuditCategory.MICROPHONE to "capture_off" to ("Captura encerrada" to "Capture ended"),
        AuditCategory.MICROPHONE to "capture_interrupted" to
            ("Captura interrompida" to "Capture interrupted"),
        AuditCategory.MICROPHONE to "capture_failed" to
            ("A captura não começou" to "Capture did not start"),
        AuditCategory.SECURITY to "unlocked" to
            ("App desbloqueado ({summary})" to "App unlocked ({summary})"),
        AuditCategory.SECURITY to "unlock_failed" to
            ("Desbloqueio falhou ({summary})" to "Unlock failed ({summary})"),
        AuditCategory.SECURITY to "pin_created" to ("PIN criado" to "PIN created"),
        AuditCategory.SECURITY to "pin_changed" to ("PIN trocado" to "PIN changed"),
        AuditCategory.SECURITY to "pin_removed" to ("PIN removido" to "PIN removed"),
        AuditCategory.SECURITY to "touch_id_on" to ("Touch ID ligado" to "Touch ID on"),
        AuditCategory.SECURITY to "touch_id_off" to ("Touch ID desligado" to "Touch ID off"),
        AuditCategory.SECURITY to "erased_all" to ("Todos os dados apagados" to "All data erased"),
        AuditCategory.FILES to "backup_exported" to (
            "Cópia .aparte exportada" to ".aparte copy exported"
            ),
        AuditCategory.FILES to "backup_restored" to (
            "Cópia .aparte restaurada" to ".aparte copy restored"
            ),
        AuditCategory.SYNC to "sync_pass" to ("Passada do iCloud" to "iCloud pass"),
        AuditCategory.SYNC to "sync_on" to ("iCloud ligado" to "iCloud on"),
        AuditCategory.SYNC to "sync_off" to ("iCloud desligado" to "iCloud off"),
        AuditCategory.ACCOUNTS to "key_added" to
            ("Conexão de IA adicionada: {summary}" to "AI connection added: {summary}"),
        AuditCategory.ACCOUNTS to "key_removed" to
            ("Conexão de IA removida: {summary}" to "AI connection removed: {summary}"),
        AuditCategory.ACCOUNTS to "key_changed" to
            ("Chave trocada: {summary}" to "Key changed: {summary}"),
        AuditCategory.ACCOUNTS to "provider_accepted" to
            ("Provedor aceito: {summary}" to "Provider accepted: {summary}"),
        AuditCategory.ACCOUNTS to "address_changed" to
            ("Endereço trocado: {summary}" to "Address changed: {summary}"),
        AuditCategory.USAGE to "analytics_event" to
            ("Dado de uso enviado: {summary}" to "Usage data sent: {summary}"),
    )

    /**
     * Counter keys, mapped to readable names.
     */
    private val fields: Map<String, Pair<String, String>> = mapOf(
        "bodies" to ("Conteúdos" to "Contents"),
        "events" to ("Registros" to "Records"),
        "bytes" to ("Bytes" to "Bytes"),
        "count" to ("Quantidade" to "Count"),
        "enabled" to ("Ligado" to "On"),
        "off" to ("Categorias desligadas" to "Categories off"),
        "content_days" to ("Dias de conteúdo" to "Content days"),
        "metadata_days" to ("Dias de metadados" to "Metadata days"),
        "limit_bytes" to ("Limite" to "Limit"),
        "lines_added" to ("Linhas novas" to "Lines added"),
        "lines_removed" to ("Linhas tiradas" to "Lines removed"),
        "added" to ("Entrou" to "Added"),
        "removed" to ("Saiu" to "Removed"),
        "change" to ("Mudança" to "Change"),
        "duration_ms" to ("Duração (ms)" to "Duration (ms)"),
        "reason" to ("Motivo" to "Reason"),
        "method" to ("Forma" to "Method"),
        "outcome" to ("Resultado" to "Outcome"),
        "provider" to ("Provedor" to "Provider"),
        "destination" to ("Destino" to "Destination"),
        "purpose" to ("Motivo" to "Purpose"),
        "folder" to ("Pasta" to "Folder"),
        "folders" to ("Pastas" to "Folders"),
        "items" to ("Itens" to "Items"),
        "lines" to ("Linhas" to "Lines"),
    )

    /**
     * The name an entry is shown under.
     *
     * The stored summary is used only when there is no mapped name, joined to
     * the stored action.
     */
    fun title(entry: AuditEntry): String {
        // With no mapped name, the action and summary are joined with " · " after blank parts are
        // dropped and repeats merged. For example, action "sync_x" with summary "3 files" gives
        // "sync_x · 3 files". Action "abc" with summary "abc" gives "abc". A blank summary leaves
        // just the action. If both are blank, the result is an empty string.
        val mapped = titles[entry.category to entry.action]
            ?: return listOf(entry.action, entry.summary)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" · ")
        // Every {summary} in the chosen text is replaced by the entry's summary as stored, with no
        // blank check. With summary "PIN", "App unlocked ({summary})" becomes "App unlocked
        // (PIN)". An empty summary gives "App unlocked ()". Texts with no placeholder come back
        // unchanged whatever the summary holds.
        return localized(mapped.first, mapped.second).replace("{summary}", entry.summary)
    }

    /** The name of one counter, or the key itself when it is unmapped. */
    fun field(key: String): String {
        // Looks up the key exactly in the fields map and passes its text pair to localized. An
        // unmapped key such as "foo" comes back as "foo", so this never fails, and new counters
        // show their raw key until a label is added. Two keys can share a text: "reason" and
        // "purpose" both map to "Motivo" on the Portuguese side, but differ in English.
        return fields[key]?.let { localized(it.first, it.second) } ?: key
    }

    /** The (category, action) pairs with a name. */
    val known: Set<Pair<AuditCategory, String>> get() = titles.keys
}
