package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.audit.EarlyAudit
import com.dralevo.aparte.core.secrets.vault.DataVault
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.designsystem.SystemFont
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.security.SecurityStrings
import com.dralevo.aparte.ui.security.UnlockPresenter
import com.dralevo.aparte.ui.security.UnlockScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ventana de desbloqueo del vault: captura el PIN o usa Touch ID, lo verifica
 *  en `IO` (nunca en el hilo de la UI) y —solo si acertó— devuelve el DEK + el
 *  passphrase al llamador. Un intento fallido NO tumba nada: el usuario reintenta. */
internal object UnlockWindow {

    /** Muestra la ventana; devuelve el desbloqueo exitoso o null si el usuario
     *  cerró la app. */
    fun run(vault: DataVault, touchId: TouchIdSlot): UnlockedData? {
        // Written from the unlock callbacks and read only after application() has returned, so it
        // holds a value only when an unlock succeeded.
        var unlocked: UnlockedData? = null
        // With exitProcessOnExit = false, exitApplication() makes application() return here
        // instead of ending the process, so run() can hand back the result.
        application(exitProcessOnExit = false) {
            val scope = rememberCoroutineScope()
            // remember keeps a single presenter across recompositions, bound to this composition's
            // scope.
            val presenter = remember {
                UnlockPresenter(
                    scope = scope,
                    unlock = { pin ->
                        // Gránulo de unlock por PIN (outcome-only, "pin").
                        val v = withContext(Dispatchers.IO) { runCatching { vault.unlockPin(pin) }.getOrNull() }
                        EarlyAudit.record(AuditRecords.unlock("pin", v != null))
                        if (v == null) {
                            // A failed attempt is only reported; the window stays open for another
                            // try.
                            ErrorReports.shared.report(ErrorArea.UNLOCK, ErrorKind.WRONG_PASSWORD)
                        }
                        if (v != null) {
                            // The PIN is kept as the passphrase alongside the unlocked value.
                            unlocked = UnlockedData(v, pin)
                            // Set unlocked before exiting, because run() reads it as soon as
                            // application() returns.
                            exitApplication()
                        }
                        v != null
                    },
                    // Touch ID: solo si el lado aparato está disponible, hay slot escrito
                    // y no hay rotación pendiente.
                    touchId = if (touchId.available && vault.slots().containsKey("touch") && !vault.rotationPending()) {
                        {
                            // Gránulo de unlock por Touch ID ("touch_id").
                            val v = withContext(Dispatchers.IO) {
                                // Any exception from Touch ID counts as a failed attempt (null),
                                // just like a wrong PIN.
                                runCatching { touchId.unlock(vault) }.getOrNull()
                            }
                            EarlyAudit.record(AuditRecords.unlock("touch_id", v != null))
                            if (v == null) {
                                ErrorReports.shared.report(ErrorArea.UNLOCK, ErrorKind.BIOMETRY)
                            }
                            if (v != null) {
                                // Sin passphrase: el desbloqueo fue por Touch ID.
                                unlocked = UnlockedData(v, null)
                                exitApplication()
                            }
                            v != null
                        }
                    } else null,
                )
            }
            val state = remember { UnlockWindowDefaults.state() }
            Window(
                onCloseRequest = ::exitApplication,
                state = state,
                title = SecurityStrings.UNLOCK_TITLE,
                resizable = false,
            ) {
                val liquid = remember { TitleBars.install(window, 44f) }
                val systemFont = remember { SystemFont.resolve() }
                ProvideMacTheme(MacTheme.of(isSystemInDarkTheme(), systemFont)) {
                    TrackedScreen(screen = ScreenId.UNLOCK) {
                        // Closing from the screen also exits without setting unlocked, so run()
                        // returns null.
                        UnlockScreen(presenter, ::exitApplication, Modifier.fillMaxSize().background(Mac.colors.windowBackground))
                    }
                }
            }
        }
        return unlocked
    }
}
