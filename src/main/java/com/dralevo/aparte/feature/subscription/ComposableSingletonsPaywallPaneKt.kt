package com.dralevo.aparte.feature.subscription

import androidx.compose.runtime.Composable

// Lambda composable única que desenha o herói do paywall.
@Suppress("FunctionName")
internal object ComposableSingletonsPaywallPaneKt {
    /**
     * One shared instance, so every use reuses the same Hero lambda.
     */
    @JvmField
    val `lambda-1868898481`: @Composable () -> Unit =
        @Composable { Hero() }
}
