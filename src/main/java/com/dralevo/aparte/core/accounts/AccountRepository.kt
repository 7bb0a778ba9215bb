/*
 * Declares local storage for connected accounts, their calendars, queued server-side revocations
 * and the secret references the app still holds. The observe functions give flows for live
 * updates, and the suspend functions give one-time reads and writes keyed by account uid.
 */
package com.dralevo.aparte.core.accounts

import com.dralevo.aparte.core.secrets.SecretRef
import kotlinx.coroutines.flow.Flow

/** Local account persistence. */
interface AccountRepository {
    fun observeAccounts(): Flow<List<Account>>
    fun observeCalendars(): Flow<List<AccountCalendar>>

    suspend fun accounts(): List<Account>
    suspend fun account(uid: String): Account?
    suspend fun find(provider: AccountProvider, subject: String): Account?

    suspend fun save(account: Account)

    /**
     * The error text defaults to null when a state is set without a message.
     */
    suspend fun setState(uid: String, state: AccountState, error: String? = null)
    suspend fun setSynced(uid: String, at: Long)
    suspend fun setNickname(uid: String, nickname: String?)
    suspend fun remove(uid: String)

    suspend fun calendars(uid: String): List<AccountCalendar>

    suspend fun replaceCalendars(uid: String, calendars: List<AccountCalendar>)

    suspend fun select(uid: String, remoteId: String, selected: Boolean)

    // Pending server-side revocations.
    suspend fun revocations(): List<PendingRevocation>
    /**
     * Queues a revocation for the provider's grant behind ref, stamped with at, and
     * removeRevocation drops an entry by its Long id.
     */
    suspend fun addRevocation(provider: AccountProvider, ref: SecretRef, at: Long)
    suspend fun removeRevocation(id: Long)

    /** Every secret this app still holds. */
    suspend fun secretRefs(): List<SecretRef>
}
