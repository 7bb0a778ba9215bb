/*
 * Supplies one ready-made lazy-list item that draws an empty Spacer; since it has no size
 * modifier, its height comes only from the bottom padding, giving 12 dp of vertical gap.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The object holds the lambda in a val, so every use shares one instance instead of creating a new
 * one.
 */
internal object ComposableSingletonsNetworkPane {
    // Stable lambda with no captured state: a list item holding a 12 dp bottom spacer.
    val lambda_1891326131: @Composable LazyItemScope.() -> Unit =
        {
            val modifier =
                Modifier.padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 12.dp,
                )
            Spacer(modifier)
        }
}
