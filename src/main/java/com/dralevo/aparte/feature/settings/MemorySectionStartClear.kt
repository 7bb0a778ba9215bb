package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to startClear(); the receiver must be a MemoryPresenter or invoke throws.
 */
internal class MemorySectionStartClear(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "startClear", "startClear()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).startClear() }
}
