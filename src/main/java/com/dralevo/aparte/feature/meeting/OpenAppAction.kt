/*
 * Wraps BarActions.openApp as a () -> Unit callback; each call runs openApp.
 */
package com.dralevo.aparte.feature.meeting

internal class OpenAppAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.openApp()
}
