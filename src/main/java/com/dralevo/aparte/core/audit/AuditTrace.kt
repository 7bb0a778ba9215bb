package com.dralevo.aparte.core.audit

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

/**
 * Correlates the audit events produced within one request: an id carried in the
 * coroutine context.
 */
class AuditTrace(val id: String) : AbstractCoroutineContextElement(Key) {
  /**
   * Also the context key, so context[AuditTrace] finds it. Unsigned hex avoids a minus sign;
   * padding keeps 16 digits.
   */
  companion object Key : CoroutineContext.Key<AuditTrace> {
    /** A fresh trace id: a 16-hex-digit random token. */
    fun create(): AuditTrace = AuditTrace(Random.nextLong().toULong().toString(16).padStart(16, '0'))
  }
}
