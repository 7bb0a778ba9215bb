/*
 * Supplies every piece of user-facing text on the permissions screen, in Portuguese or English via
 * localized. Each property is a getter, so the text is rebuilt on every read and follows the
 * active language instead of being fixed at first access. The per-kind functions are exhaustive
 * `when` expressions over PermissionKind, so adding a kind will not compile until it has a name,
 * detail and revoke text. note is the only function that combines a row's kind, state and
 * PermissionNote into an optional hint.
 */
package com.dralevo.aparte.ui.permissions

import com.dralevo.aparte.core.common.CommonStrings
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState

object PermissionsStrings {
    /**
     * Delegates to the shared common string so this screen's cancel label matches the rest of the
     * app.
     */
    val CANCEL get() = CommonStrings.CANCEL

    val INTRO get() = localized(
        pt = "O macOS não deixa um app ligar ou desligar as próprias permissões. " +
            "Ligar um item pede a permissão ao macOS ou abre os Ajustes do Sistema. " +
            "O app funciona com qualquer combinação.",
        en = "macOS doesn't let an app turn its own permissions on or off. " +
            "Turning an item on asks macOS for it or opens System Settings. " +
            "The app works with any combination.",
    )

    val TEST get() = localized(pt = "Testar", en = "Test")

    val OPEN_SETTINGS get() = localized(
        pt = "Abrir Ajustes do Sistema",
        en = "Open System Settings",
    )

    fun name(kind: PermissionKind): String = when (kind) {
        PermissionKind.MICROPHONE -> localized(pt = "Microfone", en = "Microphone")
        PermissionKind.SYSTEM_AUDIO -> localized(pt = "Áudio do sistema", en = "System Audio")
    }

    fun detail(kind: PermissionKind): String = when (kind) {
        PermissionKind.MICROPHONE -> localized(
            pt = "Grava a sua voz, no canal “Você”.",
            en = "Records your voice, on the “You” channel.",
        )

        PermissionKind.SYSTEM_AUDIO -> localized(
            pt = "Grava a voz das outras pessoas, que toca no Mac pelo app da chamada.",
            en = "Records the other people's voices, playing on the Mac through the call app.",
        )
    }

    /**
     * checking is tested first, so a row under test shows "Testing…" whatever its state. Any state
     * other than the three named ones, such as UNKNOWN, falls to "Not confirmed".
     */
    fun state(state: PermissionState, checking: Boolean = false): String = when {
        checking -> localized(pt = "Testando…", en = "Testing…")
        state == PermissionState.GRANTED -> localized(pt = "Permitido", en = "Allowed")
        state == PermissionState.DENIED -> localized(pt = "Bloqueado", en = "Blocked")
        state == PermissionState.NOT_ASKED -> localized(pt = "Ainda não pedido", en = "Not asked yet")
        else -> localized(pt = "Não confirmado", en = "Not confirmed")
    }

    /**
     * A non-null note always wins, whatever the kind and state. Kind and state only matter in the
     * null branch. A null result means no hint line for that row.
     */
    fun note(kind: PermissionKind, state: PermissionState, note: PermissionNote?): String? = when (note) {
        PermissionNote.BLOCKED -> localized(
            pt = "Ative nos Ajustes do Sistema.",
            en = "Turn it on in System Settings.",
        )

        PermissionNote.SILENT -> localized(
            pt = "Nenhum som chegou no teste. Toque algo no Mac e teste de novo, " +
                "ou confira nos Ajustes do Sistema.",
            en = "No sound came through the test. Play something on the Mac and test again, " +
                "or check System Settings.",
        )

        PermissionNote.CHECK_FAILED -> localized(
            pt = "O teste não conseguiu abrir o áudio do sistema.",
            en = "The test couldn't open the system audio.",
        )

        // With no note, only system audio in the UNKNOWN state gets a hint telling the user to
        // test it. Microphone in UNKNOWN, or system audio in GRANTED, both return null.
        null -> if (kind == PermissionKind.SYSTEM_AUDIO && state == PermissionState.UNKNOWN) {
            localized(
                pt = "O macOS não informa esta permissão. Teste com algum som tocando no Mac; nada é gravado.",
                en = "macOS doesn't report this permission. Test it with some sound playing on the Mac; nothing is recorded.",
            )
        } else {
            null
        }
    }

    /**
     * revokeTitle and revokeBody form the revoke prompt. The body sends the user to the matching
     * System Settings pane, because the app cannot remove its own permission.
     */
    fun revokeTitle(kind: PermissionKind): String = when (kind) {
        PermissionKind.MICROPHONE -> localized(
            pt = "Tirar o acesso ao microfone?",
            en = "Remove Microphone Access?",
        )

        PermissionKind.SYSTEM_AUDIO -> localized(
            pt = "Tirar o acesso ao áudio do sistema?",
            en = "Remove System Audio Access?",
        )
    }

    fun revokeBody(kind: PermissionKind): String = when (kind) {
        PermissionKind.MICROPHONE -> localized(
            pt = "O app não pode tirar a própria permissão. Desligue o Aparte em Privacidade e " +
                "Segurança › Microfone, nos Ajustes do Sistema. Sem ela, o app grava só o " +
                "áudio do sistema.",
            en = "The app can't remove its own permission. Turn off Aparte in Privacy & Security " +
                "› Microphone, in System Settings. Without it, the app records only the system audio.",
        )

        PermissionKind.SYSTEM_AUDIO -> localized(
            pt = "O app não pode tirar a própria permissão. Desligue o Aparte em Privacidade e " +
                "Segurança › Gravação de Tela e Áudio do Sistema, nos Ajustes do Sistema. Sem " +
                "ela, o canal das outras pessoas fica mudo.",
            en = "The app can't remove its own permission. Turn off Aparte in Privacy & Security " +
                "› Screen & System Audio Recording, in System Settings. Without it, the other " +
                "people's channel stays silent.",
        )
    }
}
