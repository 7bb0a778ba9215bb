package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.core.secrets.SecurityState

/**
 * Combines the security state, the open session and what has been set up into the
 * read-only [NoteLockState] for note locks.
 */
internal fun noteLockState(
    secure: SecurityState,
    open: VaultNoteLocks.Session?,
    made: VaultNoteLocks.Made,
): NoteLockState = NoteLockState(
    available = true,
    codeSet = made.configured,
    legacy = made.legacy,
    unlocked = open != null,
    // Touch ID only counts once a code is configured.
    biometricConfigured = secure.touchId && made.configured,
)
