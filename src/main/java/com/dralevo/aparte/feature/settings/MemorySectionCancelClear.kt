package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to cancelClear(); a receiver that is not a MemoryPresenter throws ClassCastException.
 */
internal class MemorySectionCancelClear(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "cancelClear", "cancelClear()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).cancelClear() }
}
