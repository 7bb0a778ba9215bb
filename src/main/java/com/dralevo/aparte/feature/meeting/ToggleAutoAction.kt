/*
 * Wraps BarActions.toggleAuto as a () -> Unit callback; each call toggles it.
 */
package com.dralevo.aparte.feature.meeting

internal class ToggleAutoAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.toggleAuto()
}
