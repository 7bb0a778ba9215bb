/*
 * Lists the three results a restore can end with.
 */
package com.dralevo.aparte.licensing

enum class RestoreResult { OK, CANCELLED, FAILED }
