/*
 * Wraps BarActions.toggleTranscript as a () -> Unit callback; each call toggles it.
 */
package com.dralevo.aparte.feature.meeting

internal class ToggleTranscriptAction(private val actions: BarActions) : () -> Unit {
    override fun invoke() = actions.toggleTranscript()
}
