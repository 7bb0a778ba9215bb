/*
 * Wraps BarActions.stop as a () -> Unit callback; each call stops the recording.
 */
package com.dralevo.aparte.feature.meeting

internal class FloatingStopAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.stop()
}
