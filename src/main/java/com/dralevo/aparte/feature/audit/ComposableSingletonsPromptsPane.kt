package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Padding is the Spacer's only sizing, so the item contributes 12 dp of height and no visible
 * content of its own.
 */
internal object ComposableSingletonsPromptsPane {
    // Stable lambda with no captured state: a list item holding a 12 dp bottom spacer.
    val lambda_116978065: @Composable LazyItemScope.() -> Unit =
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
