/*
 * Models verification display as one state: not yet checked, checking, or checked with its result.
 */
package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.IntegrityResult

/** Verification display model. */
sealed interface IntegrityView {
    data object NotChecked : IntegrityView
    data object Checking : IntegrityView
    data class Checked(val result: IntegrityResult) : IntegrityView
}
