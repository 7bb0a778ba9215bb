package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

// Public links of the site, localized where the pages differ by language.
object AppLinks {
    const val SITE = "https://site.example"

    /**
     * Computed on each read, so the result follows whatever localized returns then.
     */
    val PRIVACY: String
        get() = localized("$SITE/privacidade.html", "$SITE/privacy.html")
    val SUPPORT: String
        get() = localized("$SITE/suporte.html", "$SITE/support.html")
}
