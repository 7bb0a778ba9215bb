package com.dralevo.aparte.feature.subscription

/** Tags de teste da faixa do aviso. */
object NoticeTags {
    /**
     * Tests look up the bar by these strings, so renaming one breaks those lookups.
     */
    const val BAR = "notice.bar"
    const val ACTION = "notice.action"
    const val DISMISS = "notice.dismiss"
}
