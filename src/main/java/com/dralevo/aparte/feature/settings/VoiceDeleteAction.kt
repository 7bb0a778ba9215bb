package com.dralevo.aparte.feature.settings

/**
 * A no-argument callback that only calls the presenter's delete.
 */
internal class VoiceDeleteAction(private val receiver: VoiceProfilesPresenter) : Function0<Unit> {
    override fun invoke() {
        receiver.delete()
    }
}
