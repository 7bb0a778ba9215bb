package com.dralevo.aparte.feature.meeting

/**
 * As tags de teste da barra flutuante.
 */
internal object CommandBarTags {
    /**
     * Tests match these tags as exact strings, so renaming one breaks every test that looks it up.
     */
    const val BAR = "command-bar"
    const val STATUS = "command-bar-status"
    const val STOP = "command-bar-stop"
    const val ASK = "command-bar-ask"
    const val OPTIONS = "command-bar-options"
    const val PREVIEW = "command-bar-preview"
    const val INSIGHT = "command-bar-insight"

    /** O botão de pausar/ligar os insights automáticos. */
    const val INSIGHTS_STATE = "command-bar-insights-state"
    const val AUTO = "command-bar-auto"
    const val AUTO_STOP = "command-bar-auto-stop"
}
