/*
 * Holds one integer in Compose state, starting at zero, so readers recompose when it changes.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AuditTyping { var fields by mutableStateOf(0) }
