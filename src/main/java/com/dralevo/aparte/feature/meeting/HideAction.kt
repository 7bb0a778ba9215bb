/*
 * Wraps BarActions.hide as a () -> Unit callback; each call runs hide.
 */
package com.dralevo.aparte.feature.meeting

internal class HideAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.hide()
}
