/*
 * Holds one key/value row of the setting table, with the value column exposed as value_.
 */
package com.dralevo.aparte.core.storage.db

public data class Setting(
  public val key: String,
  public val value_: String,
)
