package com.dralevo.aparte.feature.library

/// Que modificadores vinham junto com o toque: alternar a seleção ou estendê-la. Mutável de propósito.
internal class PressKeys {
    /**
     * Both start false, meaning a plain press with no modifier.
     */
    var toggle = false
    var extend = false
}
