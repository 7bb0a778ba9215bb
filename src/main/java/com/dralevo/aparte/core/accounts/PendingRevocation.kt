package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.secrets.SecretRef

/** A token kept under [secretRef] until [provider] can be reached to revoke it, queued at [createdAt]. */
data class PendingRevocation(
    val id: Long,
    val provider: AccountProvider,
    val secretRef: SecretRef,
    val createdAt: Long,
)
