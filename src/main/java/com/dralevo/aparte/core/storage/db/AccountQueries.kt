/*
 * Reads and writes the account, account_calendar and account_revocation tables through a
 * SqlDriver, and maps cursor rows into Account, Account_calendar and Account_revocation values or
 * into any type a caller's mapper builds. Every read returns a Query that listens by table name.
 * Every write runs a bound statement and then calls notifyQueries with the tables it changed, so
 * live queries on those tables run again. Reads without arguments use the library's Query factory
 * with fixed SQL. Reads with arguments use private inner Query subclasses that bind their captured
 * arguments each time they execute.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl supplies transaction support and the notifyQueries call that every
 * write method here makes right after its statement runs.
 */
public class AccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets the 15 columns in SELECT order. Cursor indices 3, 4, 6, 12, 13 and 14 (tenant,
   * account_type, display_name, synced_at, error, nickname) are passed through as nullable, and
   * every other column is forced non-null with !!. Rows are sorted by created_at and then uid, so
   * two accounts created in the same instant still come back in a fixed order.
   */
  public fun <T : Any> all(mapper: (
    uid: String,
    provider: String,
    subject: String,
    tenant: String?,
    account_type: String?,
    email: String,
    display_name: String?,
    scopes: String,
    state: String,
    secret_ref: String,
    consent_at: Long,
    created_at: Long,
    synced_at: Long?,
    error: String?,
    nickname: String?,
  ) -> T): Query<T> = Query(1491967470, arrayOf("account"), driver, "Account.sq", "all",
      """SELECT account.uid, account.provider, account.subject, account.tenant, account.account_type, account.email, account.display_name, account.scopes, account.state, account.secret_ref, account.consent_at, account.created_at, account.synced_at, account.error, account.nickname FROM account ORDER BY created_at, uid""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * The fields are copied into Account by position. Several neighbouring fields are all String
   * (email, display_name, scopes, state), so reordering either list would swap them without any
   * type error.
   */
  public fun all(): Query<Account> = all { uid, provider, subject, tenant, account_type, email,
      display_name, scopes, state, secret_ref, consent_at, created_at, synced_at, error, nickname
      ->
    Account(
      uid,
      provider,
      subject,
      tenant,
      account_type,
      email,
      display_name,
      scopes,
      state,
      secret_ref,
      consent_at,
      created_at,
      synced_at,
      error,
      nickname
    )
  }

  /**
   * ByUidQuery builds this query and binds uid when it executes. The mapper receives the same
   * 15-column layout that all() uses.
   */
  public fun <T : Any> byUid(uid: String, mapper: (
    uid: String,
    provider: String,
    subject: String,
    tenant: String?,
    account_type: String?,
    email: String,
    display_name: String?,
    scopes: String,
    state: String,
    secret_ref: String,
    consent_at: Long,
    created_at: Long,
    synced_at: Long?,
    error: String?,
    nickname: String?,
  ) -> T): Query<T> = ByUidQuery(uid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * The lambda names its first parameter uid_ so it does not shadow the uid argument. The value
   * comes from cursor column 0.
   */
  public fun byUid(uid: String): Query<Account> = byUid(uid) { uid_, provider, subject, tenant,
      account_type, email, display_name, scopes, state, secret_ref, consent_at, created_at,
      synced_at, error, nickname ->
    Account(
      uid_,
      provider,
      subject,
      tenant,
      account_type,
      email,
      display_name,
      scopes,
      state,
      secret_ref,
      consent_at,
      created_at,
      synced_at,
      error,
      nickname
    )
  }

  /**
   * Only rows matching both provider and subject are returned. ByIdentityQuery binds them in that
   * order to the two placeholders.
   */
  public fun <T : Any> byIdentity(
    provider: String,
    subject: String,
    mapper: (
      uid: String,
      provider: String,
      subject: String,
      tenant: String?,
      account_type: String?,
      email: String,
      display_name: String?,
      scopes: String,
      state: String,
      secret_ref: String,
      consent_at: Long,
      created_at: Long,
      synced_at: Long?,
      error: String?,
      nickname: String?,
    ) -> T,
  ): Query<T> = ByIdentityQuery(provider, subject) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14)
    )
  }

  /**
   * provider_ and subject_ come from the row. Under the WHERE equality they hold the same values
   * as the arguments.
   */
  public fun byIdentity(provider: String, subject: String): Query<Account> = byIdentity(provider, 
      subject) { uid, provider_, subject_, tenant, account_type, email, display_name, scopes, state,
      secret_ref, consent_at, created_at, synced_at, error, nickname ->
    Account(
      uid,
      provider_,
      subject_,
      tenant,
      account_type,
      email,
      display_name,
      scopes,
      state,
      secret_ref,
      consent_at,
      created_at,
      synced_at,
      error,
      nickname
    )
  }

  /**
   * is_primary and selected reach the mapper as Long, not Boolean, so any conversion is left to
   * the caller. Rows are read through CalendarsOfQuery, which puts primary calendars first.
   */
  public fun <T : Any> calendarsOf(account_uid: String,
      mapper: (account_uid: String, remote_id: String, name: String, color: String?, is_primary:
      Long, selected: Long, access_role: String?) -> T): Query<T> = CalendarsOfQuery(account_uid) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Wraps the seven calendar columns in Account_calendar in their column order.
   */
  public fun calendarsOf(account_uid: String): Query<Account_calendar> = calendarsOf(account_uid)
      { account_uid_, remote_id, name, color, is_primary, selected, access_role ->
    Account_calendar(
      account_uid_,
      remote_id,
      name,
      color,
      is_primary,
      selected,
      access_role
    )
  }

  /**
   * Sorting by account_uid groups the calendars of each account together. Within a group,
   * is_primary DESC puts a row with is_primary 1 before rows with 0. After that, name and then
   * remote_id decide the order, so two calendars both named "Work" are ordered by remote_id.
   */
  public fun <T : Any> allCalendars(mapper: (
    account_uid: String,
    remote_id: String,
    name: String,
    color: String?,
    is_primary: Long,
    selected: Long,
    access_role: String?,
  ) -> T): Query<T> = Query(-1236485465, arrayOf("account_calendar"), driver, "Account.sq",
      "allCalendars",
      """SELECT account_calendar.account_uid, account_calendar.remote_id, account_calendar.name, account_calendar.color, account_calendar.is_primary, account_calendar.selected, account_calendar.access_role FROM account_calendar ORDER BY account_uid, is_primary DESC, name, remote_id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Same mapping as calendarsOf(account_uid), but applied across every account.
   */
  public fun allCalendars(): Query<Account_calendar> = allCalendars { account_uid, remote_id, name,
      color, is_primary, selected, access_role ->
    Account_calendar(
      account_uid,
      remote_id,
      name,
      color,
      is_primary,
      selected,
      access_role
    )
  }

  /**
   * Pending revocations come back oldest first by created_at, with id breaking ties. The mapper
   * gets id as a non-null Long.
   */
  public fun <T : Any> revocations(mapper: (
    id: Long,
    provider: String,
    secret_ref: String,
    created_at: Long,
  ) -> T): Query<T> = Query(390033378, arrayOf("account_revocation"), driver, "Account.sq",
      "revocations",
      """SELECT account_revocation.id, account_revocation.provider, account_revocation.secret_ref, account_revocation.created_at FROM account_revocation ORDER BY created_at, id""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Each row's id is kept in Account_revocation so the entry can later be passed to
   * removeRevocation.
   */
  public fun revocations(): Query<Account_revocation> = revocations { id, provider, secret_ref,
      created_at ->
    Account_revocation(
      id,
      provider,
      secret_ref,
      created_at
    )
  }

  /**
   * Distinct secret refs held by accounts or by pending revocations.
   */
  public fun secretRefs(): Query<String> = Query(-1743183837, arrayOf("account",
      "account_revocation"), driver, "Account.sq", "secretRefs", """
  |SELECT secret_ref FROM account
  |UNION
  |SELECT secret_ref FROM account_revocation
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * nickname is not in the INSERT column list, so a new row gets whatever the schema gives that
   * column, and setNickname is the only method here that writes it. The returned QueryResult
   * carries the row count that the driver reports for the statement.
   */
  public fun insert(
    uid: String,
    provider: String,
    subject: String,
    tenant: String?,
    account_type: String?,
    email: String,
    display_name: String?,
    scopes: String,
    state: String,
    secret_ref: String,
    consent_at: Long,
    created_at: Long,
    synced_at: Long?,
    error: String?,
  ): QueryResult<Long> {
    // The 14 passed here is the parameter count. It has to equal the number of ? placeholders and
    // the number of bind calls below.
    val result = driver.execute(-1182458036, """
        |INSERT INTO account(uid, provider, subject, tenant, account_type, email, display_name, scopes, state, secret_ref, consent_at, created_at, synced_at, error)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, uid)
          bindString(1, provider)
          bindString(2, subject)
          // A null tenant binds SQL NULL. The same holds for the other nullable arguments bound
          // with bindString or bindLong.
          bindString(3, tenant)
          bindString(4, account_type)
          bindString(5, email)
          bindString(6, display_name)
          bindString(7, scopes)
          bindString(8, state)
          bindString(9, secret_ref)
          bindLong(10, consent_at)
          bindLong(11, created_at)
          // When synced_at is null, the new account is stored as never synced.
          bindLong(12, synced_at)
          bindString(13, error)
        }
    // Only "account" is emitted, so calendar and revocation queries are not re-run after an
    // insert.
    notifyQueries(-1182458036) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * provider, subject, secret_ref, created_at, synced_at and nickname are left as they were. uid
   * comes last because it binds the WHERE placeholder at index 8. If no row has that uid, nothing
   * changes and no error is raised.
   */
  public fun update(
    tenant: String?,
    account_type: String?,
    email: String,
    display_name: String?,
    scopes: String,
    state: String,
    consent_at: Long,
    error: String?,
    uid: String,
  ): QueryResult<Long> {
    val result = driver.execute(-837511844,
        """UPDATE account SET tenant = ?, account_type = ?, email = ?, display_name = ?, scopes = ?, state = ?, consent_at = ?, error = ? WHERE uid = ?""",
        9) {
          bindString(0, tenant)
          bindString(1, account_type)
          bindString(2, email)
          bindString(3, display_name)
          bindString(4, scopes)
          bindString(5, state)
          bindLong(6, consent_at)
          bindString(7, error)
          bindString(8, uid)
        }
    notifyQueries(-837511844) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * state and error are written together, so passing null for error clears any message left from
   * an earlier failure in the same call.
   */
  public fun setState(
    state: String,
    error: String?,
    uid: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1608120030, """UPDATE account SET state = ?, error = ? WHERE uid = ?""", 3) {
          bindString(0, state)
          bindString(1, error)
          bindString(2, uid)
        }
    // Every query listening on "account" runs again, including byUid queries for other uids,
    // because listeners are keyed only by table name.
    notifyQueries(-1608120030) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * A null synced_at binds SQL NULL and returns the account to the never-synced state.
   */
  public fun setSynced(synced_at: Long?, uid: String): QueryResult<Long> {
    val result = driver.execute(1692875273, """UPDATE account SET synced_at = ? WHERE uid = ?""", 2) {
          bindLong(0, synced_at)
          bindString(1, uid)
        }
    notifyQueries(1692875273) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * A null nickname clears the column.
   */
  public fun setNickname(nickname: String?, uid: String): QueryResult<Long> {
    val result = driver.execute(1608961597, """UPDATE account SET nickname = ? WHERE uid = ?""", 2) {
          bindString(0, nickname)
          bindString(1, uid)
        }
    notifyQueries(1608961597) { emit ->
      emit("account")
    }
    return result
  }

  /**
   * Also notifies account_calendar listeners, since the account's calendars go with it.
   */
  public fun remove(uid: String): QueryResult<Long> {
    val result = driver.execute(-933276393, """DELETE FROM account WHERE uid = ?""", 1) {
          bindString(0, uid)
        }
    notifyQueries(-933276393) { emit ->
      emit("account")
      emit("account_calendar")
    }
    return result
  }

  /**
   * is_primary and selected are stored as Long flags, and the calendar reads pass them back in the
   * same form.
   */
  public fun insertCalendar(
    account_uid: String,
    remote_id: String,
    name: String,
    color: String?,
    is_primary: Long,
    selected: Long,
    access_role: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1417645398, """
        |INSERT INTO account_calendar(account_uid, remote_id, name, color, is_primary, selected, access_role)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, account_uid)
          bindString(1, remote_id)
          bindString(2, name)
          bindString(3, color)
          bindLong(4, is_primary)
          bindLong(5, selected)
          bindString(6, access_role)
        }
    notifyQueries(-1417645398) { emit ->
      emit("account_calendar")
    }
    return result
  }

  /**
   * Deletes every calendar row for the account in a single statement. If the account has none, the
   * reported count is zero.
   */
  public fun removeCalendars(account_uid: String): QueryResult<Long> {
    val result = driver.execute(-1248067170, """DELETE FROM account_calendar WHERE account_uid = ?""", 1) {
          bindString(0, account_uid)
        }
    notifyQueries(-1248067170) { emit ->
      emit("account_calendar")
    }
    return result
  }

  /**
   * Matching on both account_uid and remote_id keeps the same remote_id under two accounts as
   * separate rows. Only the matching row's selected value changes.
   */
  public fun selectCalendar(
    selected: Long,
    account_uid: String,
    remote_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1788481043,
        """UPDATE account_calendar SET selected = ? WHERE account_uid = ? AND remote_id = ?""", 3) {
          bindLong(0, selected)
          bindString(1, account_uid)
          bindString(2, remote_id)
        }
    notifyQueries(-1788481043) { emit ->
      emit("account_calendar")
    }
    return result
  }

  /**
   * id is not bound here. The value used later by removeRevocation is the one read back through
   * revocations().
   */
  public fun addRevocation(
    provider: String,
    secret_ref: String,
    created_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-589679828,
        """INSERT INTO account_revocation(provider, secret_ref, created_at) VALUES (?, ?, ?)""", 3) {
          bindString(0, provider)
          bindString(1, secret_ref)
          bindLong(2, created_at)
        }
    // Only account_revocation listeners are told, which includes revocations() and secretRefs().
    notifyQueries(-589679828) { emit ->
      emit("account_revocation")
    }
    return result
  }

  /**
   * Deletes one pending revocation by its id. An unknown id deletes nothing.
   */
  public fun removeRevocation(id: Long): QueryResult<Long> {
    val result = driver.execute(-1406759915, """DELETE FROM account_revocation WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-1406759915) { emit ->
      emit("account_revocation")
    }
    return result
  }

  /**
   * The uid captured at construction is bound again on every execution, so a re-run after a
   * notification looks up the same account.
   */
  private inner class ByUidQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the whole account table means writes to any account re-run this query, not only
     * writes to this uid.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account", listener = listener)
    }

    /**
     * The final 1 is the parameter count for the single WHERE placeholder. The binder lambda runs
     * each time the query executes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-737046138,
        """SELECT account.uid, account.provider, account.subject, account.tenant, account.account_type, account.email, account.display_name, account.scopes, account.state, account.secret_ref, account.consent_at, account.created_at, account.synced_at, account.error, account.nickname FROM account WHERE uid = ?""",
        mapper, 1) {
      bindString(0, uid)
    }

    /**
     * Gives the query a readable label in its string form.
     */
    override fun toString(): String = "Account.sq:byUid"
  }

  /**
   * provider and subject are kept as fields so each re-execution binds the same pair.
   */
  private inner class ByIdentityQuery<out T : Any>(
    public val provider: String,
    public val subject: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Like ByUidQuery, this listens on the whole account table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("account", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account", listener = listener)
    }

    /**
     * Two parameters are bound, provider at index 0 and subject at index 1, matching the order of
     * the placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2099874488,
        """SELECT account.uid, account.provider, account.subject, account.tenant, account.account_type, account.email, account.display_name, account.scopes, account.state, account.secret_ref, account.consent_at, account.created_at, account.synced_at, account.error, account.nickname FROM account WHERE provider = ? AND subject = ?""",
        mapper, 2) {
      bindString(0, provider)
      bindString(1, subject)
    }

    override fun toString(): String = "Account.sq:byIdentity"
  }

  /**
   * This query listens only on account_calendar. It re-runs after insertCalendar, removeCalendars
   * and selectCalendar, and after remove, which also emits account_calendar.
   */
  private inner class CalendarsOfQuery<out T : Any>(
    public val account_uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("account_calendar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("account_calendar", listener = listener)
    }

    /**
     * The ORDER BY matches allCalendars without the account_uid key, since every row here belongs
     * to one account.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-46754567,
        """SELECT account_calendar.account_uid, account_calendar.remote_id, account_calendar.name, account_calendar.color, account_calendar.is_primary, account_calendar.selected, account_calendar.access_role FROM account_calendar WHERE account_uid = ? ORDER BY is_primary DESC, name, remote_id""",
        mapper, 1) {
      bindString(0, account_uid)
    }

    /**
     * Labels the query with its source file and query name.
     */
    override fun toString(): String = "Account.sq:calendarsOf"
  }
}
