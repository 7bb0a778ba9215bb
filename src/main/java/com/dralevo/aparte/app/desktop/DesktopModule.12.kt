package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.privacy.mac.AppleTextDetector
import com.dralevo.aparte.ai.skills.StoredPrivateData
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.EncryptedBackup
import com.dralevo.aparte.core.secrets.MemoryEncryptedBackup
import com.dralevo.aparte.core.secrets.MemoryNoteLocks
import com.dralevo.aparte.core.secrets.MemorySecurityControl
import com.dralevo.aparte.core.secrets.NoteLocks
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.mac.KeychainDeviceKeys
import com.dralevo.aparte.core.secrets.mac.SecureEnclaveKeys
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.settings.AssistEditor
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter

import java.awt.Desktop
import kotlinx.coroutines.launch
import org.koin.core.scope.Scope

internal fun noteLocks(
    protection: DataProtection?,
    scope: Scope,
): NoteLocks {
    // Without data protection the note locks are held in memory only.
    return protection?.let {
        // All dependencies are resolved once, when the locks are built.
        VaultNoteLocks(
            vault = it.vault,
            security = scope.get<SecurityControl>().state,
            ui = scope.get<AppScope>().ui,
            biometrics = SecureEnclaveKeys,
            locked = PageLockedNotes(scope.get()),
        )
    } ?: MemoryNoteLocks(null, false)
}

/**
 * Desktop.open rejects a folder that does not exist, so mkdirs must run first; when the folder is
 * already there, mkdirs changes nothing.
 */
internal fun noteTemplatesPresenter(
    directories: AppDirectories,
    scope: Scope,
) = NoteTemplatesPresenter(
    templates = scope.get(),
    ui = scope.get<AppScope>().ui,
    editor =
        AssistEditor(
            assist = scope.get(),
            connections = scope.get(),
            settings = scope.get(),
            ui = scope.get<AppScope>().ui,
            files = scope.get(),
            reader = scope.get(),
            analytics = scope.get(),
        ),
    // Creates the templates folder if needed and opens it in the system file browser.
    openTemplatesFolder = {
        directories.noteTemplates.mkdirs()
        Desktop.getDesktop().open(directories.noteTemplates)
    },
)

internal fun securityControl(
    protection: DataProtection?,
    scope: Scope,
): SecurityControl {
    // The PIN sync hook is handed the container itself rather than objects resolved now.
    val koin = scope.koin
    val audit = scope.get<AuditLog>()
    // With data protection: a vault-backed control with Touch ID and PIN sync
    // hooks, wrapped for auditing. Without it: an in-memory control.
    return protection?.let {
        // Only the vault-backed control is wrapped for auditing; the in-memory fallback is not.
        AuditedSecurity(
            VaultSecurity(
                vault = it.vault,
                vaultKey = it.key.bytes,
                biometrics = MacTouchId,
                hooks = PinHooks(listOf(pinSyncHook(koin))),
            ),
            audit,
        )
    } ?: MemorySecurityControl()
}

internal fun pinFormPresenter(scope: Scope) =
    PinFormPresenter(
        security = scope.get(),
        ui = scope.get<AppScope>().ui,
    )

internal fun encryptedBackup(
    protection: DataProtection?,
    directories: AppDirectories,
    scope: Scope,
): EncryptedBackup {
    // With data protection: an audited desktop backup sealed with the
    // Keychain device keys; a restore launches a follow-up on the app scope.
    // Without it: an in-memory backup.
    val koin = scope.koin
    // The restore callback resolves from the captured Koin container rather than from this scope.
    return protection?.let {
        AuditedBackup(
            DesktopBackup(
                directories,
                it,
                KeychainDeviceKeys(),
                onRestored = {
                    koin.get<AppScope>().scope.launch {
                        // Resolved only when a restore completes, not when the backup is built. It
                        // runs on the app scope, so the sync outlives the call that triggered the
                        // restore, and the restore does not wait for it.
                        koin.get<RelayConfigSync>().sync()
                    }
                },
            ),
            scope.get(),
        )
    } ?: MemoryEncryptedBackup()
}

internal fun backupPresenter(scope: Scope) =
    BackupPresenter(
        backup = scope.get(),
        ui = scope.get<AppScope>().ui,
    )

internal fun notePinPresenter(scope: Scope): NotePinPresenter {
    // Resolved once here; the reveal function built from it reuses the same repository.
    val pages = scope.get<PageRepository>()
    return NotePinPresenter(
        locks = scope.get(),
        ui = scope.get<AppScope>().ui,
        reveal = notePinFunction(pages),
        analytics = scope.get(),
    )
}

internal fun storedPrivateData(scope: Scope) =
    StoredPrivateData(
        memory = scope.get(),
        customizations = scope.get(),
        agents = scope.get(),
        clock = scope.get(),
    )

internal fun privacyPresenter(scope: Scope) =
    PrivacyPresenter(
        preferences = scope.get(),
        data = scope.get(),
        ui = scope.get<AppScope>().ui,
        mlDetector = scope.get<AppleTextDetector>().available,
    )
