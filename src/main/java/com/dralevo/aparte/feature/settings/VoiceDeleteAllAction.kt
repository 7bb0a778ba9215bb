package com.dralevo.aparte.feature.settings

/**
 * A no-argument callback that only calls the presenter's deleteAll.
 */
internal class VoiceDeleteAllAction(private val receiver: VoiceProfilesPresenter) : Function0<Unit> {
    override fun invoke() {
        receiver.deleteAll()
    }
}
