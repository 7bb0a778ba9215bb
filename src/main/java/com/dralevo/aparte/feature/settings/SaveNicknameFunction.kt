package com.dralevo.aparte.feature.settings

/** Adapts [AccountsPresenter.saveNickname] into a `(String) -> Unit`. */
internal class SaveNicknameFunction(private val presenter: AccountsPresenter) : (String) -> Unit {
    /**
     * Passes the text unchanged, so empty or repeated nicknames reach the presenter as given.
     */
    override fun invoke(nickname: String) = presenter.saveNickname(nickname)
}
