/*
 * Wraps BarActions.toggleInsights as a () -> Unit callback; each call toggles it.
 */
package com.dralevo.aparte.feature.meeting

internal class ToggleInsightsAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.toggleInsights()
}
