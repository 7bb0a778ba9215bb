package com.dralevo.aparte.core.accounts

/**
 * Which provider apps this build can connect to: the per-provider OAuth
 * [ClientConfig], or null when that provider has no app configured.
 */
data class AccountClients(
    val google: ClientConfig? = null,
    val microsoft: ClientConfig? = null,
) {
    /**
     * The client to consent [provider] with, or null when it has no app
     * configured or its client id is blank.
     */
    fun of(provider: AccountProvider): ClientConfig? = when (provider) {
        // The constructor accepts any config, so a blank client id is filtered here too, not only
        // in the companion builder.
        AccountProvider.GOOGLE -> google?.takeIf { it.clientId.isNotBlank() }
        AccountProvider.MICROSOFT -> microsoft?.takeIf { it.clientId.isNotBlank() }
    }

    /**
     * Example: of("id1", " ", "") yields google = ClientConfig("id1", null) and microsoft = null.
     */
    companion object {
        /**
         * Builds the clients from strings that are blank when unset. Google needs
         * an id (its secret is optional); Microsoft needs only an app id.
         */
        fun of(
            googleId: String,
            googleSecret: String,
            microsoftId: String,
        ): AccountClients = AccountClients(
            google = ClientConfig(
                googleId,
                googleSecret.takeIf { it.isNotBlank() },
            ).takeIf { googleId.isNotBlank() },
            microsoft = ClientConfig(microsoftId)
                .takeIf { microsoftId.isNotBlank() },
        )
    }
}
