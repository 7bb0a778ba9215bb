/*
 * Stores accounts, their calendars and pending revocations through generated SQLDelight queries.
 * Every suspend call runs on the injected dispatcher, and two Flows re-run their query whenever
 * the underlying tables change. Two private mappers turn rows into domain types, and account rows
 * whose provider id is not recognised are skipped instead of failing. Multi-statement writes
 * (save, remove, replaceCalendars) run in one transaction, so they apply together or not at all.
 */
package com.dralevo.aparte.core.accounts

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [AccountRepository] sobre SQLDelight. No update, uma conta existente mantém o [Account.createdAt] gravado;
 * os campos mutáveis (estado, escopos, …) vêm do payload.
 */
class SqlAccountRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : AccountRepository {

    /**
     * db is kept for opening transactions, and queries is used for every individual statement.
     */
    private val db = AparteDatabase(driver)
    private val queries = db.accountQueries

    /**
     * mapToList runs the query on dispatcher and emits a new list on each table change. Rows with
     * an unknown provider are dropped from that list.
     */
    override fun observeAccounts(): Flow<List<Account>> =
        queries.all().asFlow().mapToList(dispatcher).map { rows -> rows.mapNotNull { it.toAccount() } }

    override fun observeCalendars(): Flow<List<AccountCalendar>> =
        queries.allCalendars().asFlow().mapToList(dispatcher).map { rows -> rows.map { it.toCalendar() } }

    override suspend fun accounts(): List<Account> = withContext(dispatcher) {
        queries.all().executeAsList().mapNotNull { it.toAccount() }
    }

    override suspend fun account(uid: String): Account? = withContext(dispatcher) {
        queries.byUid(uid).executeAsOneOrNull()?.toAccount()
    }

    override suspend fun find(provider: AccountProvider, subject: String): Account? = withContext(dispatcher) {
        queries.byIdentity(provider.id, subject).executeAsOneOrNull()?.toAccount()
    }

    override suspend fun save(account: Account) = withContext(dispatcher) {
        db.transaction {
            // Sorting makes the stored text the same for equal sets, e.g. {"b","a"} becomes "a b".
            // The mapper splits it back on read.
            val scopes = account.scopes.sorted().joinToString(" ")
            val existing = queries.byUid(account.uid).executeAsOneOrNull()
            // The lookup and the insert or update share the transaction, so the existence check
            // and the write see the same state.
            if (existing == null) {
                queries.insert(
                    account.uid, account.provider.id, account.subject, account.tenant,
                    account.type?.id, account.email, account.displayName, scopes,
                    account.state.id, account.secretRef.value, account.consentAt, account.createdAt,
                    account.syncedAt, account.error,
                )
            } else {
                // The update path never writes provider, subject, secretRef, createdAt or
                // syncedAt, so their stored values stay. Neither branch writes nickname; only
                // setNickname does.
                queries.update(
                    account.tenant, account.type?.id, account.email, account.displayName,
                    scopes, account.state.id, account.consentAt, account.error, account.uid,
                )
            }
        }
    }

    override suspend fun setState(uid: String, state: AccountState, error: String?) {
        withContext(dispatcher) { queries.setState(state.id, error, uid) }
    }

    override suspend fun setSynced(uid: String, at: Long) {
        withContext(dispatcher) { queries.setSynced(at, uid) }
    }

    override suspend fun setNickname(uid: String, nickname: String?) {
        // Surrounding whitespace is trimmed, and an empty result is stored as null, e.g. "  "
        // becomes null and " Work " becomes "Work".
        withContext(dispatcher) { queries.setNickname(nickname?.trim()?.takeIf { it.isNotEmpty() }, uid) }
    }

    override suspend fun remove(uid: String) = withContext(dispatcher) {
        // Calendar rows are deleted before their account row, and both deletes commit or roll back
        // together.
        db.transaction {
            queries.removeCalendars(uid)
            queries.remove(uid)
        }
    }

    override suspend fun calendars(uid: String): List<AccountCalendar> = withContext(dispatcher) {
        queries.calendarsOf(uid).executeAsList().map { it.toCalendar() }
    }

    override suspend fun replaceCalendars(uid: String, calendars: List<AccountCalendar>) =
        withContext(dispatcher) {
            db.transaction {
                // Preserva a seleção já gravada de cada calendário.
                val before = queries.calendarsOf(uid).executeAsList()
                    .associate { it.remote_id to (it.selected != 0L) }
                queries.removeCalendars(uid)
                // distinctBy keeps the first entry for each remoteId, so duplicates in the input
                // do not produce duplicate rows.
                calendars.distinctBy { it.remoteId }.forEach { calendar ->
                    val selected = before[calendar.remoteId] ?: calendar.selected
                    queries.insertCalendar(
                        uid, calendar.remoteId, calendar.name, calendar.color,
                        if (calendar.primary) 1L else 0L, if (selected) 1L else 0L, calendar.accessRole,
                    )
                }
            }
        }

    override suspend fun select(uid: String, remoteId: String, selected: Boolean) {
        withContext(dispatcher) {
            queries.selectCalendar(if (selected) 1L else 0L, uid, remoteId)
        }
    }

    // — revogações pendentes —

    override suspend fun revocations(): List<PendingRevocation> = withContext(dispatcher) {
        // Revocations whose provider id no longer resolves are left out of the result but remain
        // in the table.
        queries.revocations().executeAsList().mapNotNull { row ->
            AccountProvider.of(row.provider)?.let { provider ->
                PendingRevocation(row.id, provider, SecretRef(row.secret_ref), row.created_at)
            }
        }
    }

    override suspend fun addRevocation(provider: AccountProvider, ref: SecretRef, at: Long) {
        withContext(dispatcher) { queries.addRevocation(provider.id, ref.value, at) }
    }

    override suspend fun removeRevocation(id: Long) {
        withContext(dispatcher) { queries.removeRevocation(id) }
    }

    override suspend fun secretRefs(): List<SecretRef> = withContext(dispatcher) {
        queries.secretRefs().executeAsList().map(::SecretRef)
    }

    private fun com.dralevo.aparte.core.storage.db.Account.toAccount(): Account? {
        // Returning null lets mapNotNull in the list queries drop the row, and makes account() and
        // find() return null.
        val provider = AccountProvider.of(provider) ?: return null
        // Splitting on single spaces and filtering blanks turns an empty scopes column into an
        // empty set rather than a set holding "".
        return Account(
            uid = uid,
            provider = provider,
            subject = subject,
            email = email,
            displayName = display_name,
            tenant = tenant,
            type = AccountType.of(account_type),
            scopes = scopes.split(' ').filter { it.isNotBlank() }.toSet(),
            state = AccountState.of(state),
            secretRef = SecretRef(secret_ref),
            consentAt = consent_at,
            createdAt = created_at,
            syncedAt = synced_at,
            error = error,
            nickname = nickname,
        )
    }

    /**
     * The integer flag columns become booleans, and any non-zero value counts as true.
     */
    private fun com.dralevo.aparte.core.storage.db.Account_calendar.toCalendar() =
        AccountCalendar(
            accountUid = account_uid,
            remoteId = remote_id,
            name = name,
            color = color,
            primary = is_primary != 0L,
            selected = selected != 0L,
            accessRole = access_role,
        )
}
