package com.dralevo.aparte.feature.agenda

/**
 * How the day view lays the signed-in accounts out.
 *
 * An unknown saved value falls back to [ACCOUNTS] rather than failing.
 */
enum class DayMode(
  val id: String,
) {
  /** One column per signed-in account. */
  ACCOUNTS("accounts"),

  /** One merged grid for all accounts. */
  TOGETHER("together"),
  ;

  companion object {
    /**
     * Null or an unrecognised id yields ACCOUNTS, so renaming an id resets saved choices.
     */
    fun of(id: String?): DayMode = entries.firstOrNull { it.id == id } ?: ACCOUNTS
  }
}
