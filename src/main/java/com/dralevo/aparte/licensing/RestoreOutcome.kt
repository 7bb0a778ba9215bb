/*
 * Wraps a restore result with an optional failure, null by default.
 */
package com.dralevo.aparte.licensing

data class RestoreOutcome(val result: RestoreResult, val failure: StoreFailure? = null)
