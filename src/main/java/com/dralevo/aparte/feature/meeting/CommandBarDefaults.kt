package com.dralevo.aparte.feature.meeting

/** Os valores padrão do desenho da barra. */
internal object CommandBarDefaults {
    /**
     * Plain integers with no unit attached; the caller decides the scale.
     */
    const val HEIGHT = 48
    const val MARGIN = 8

    const val TOOLTIP_SPACE = 32

    const val PREVIEW_HEIGHT = 128

    const val ALERT_HEIGHT = 96

    const val CORNER = 22

    const val OPACITY = 85
}
