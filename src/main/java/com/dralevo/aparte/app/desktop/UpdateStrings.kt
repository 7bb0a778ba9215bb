package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/** Localized labels for the update check (Portuguese / English). */
internal object UpdateStrings {
    /**
     * A getter rather than a stored value, so `localized` runs on every read.
     */
    val CHECK: String
        get() = localized("Procurar atualizações…", "Check for Updates…")
}
