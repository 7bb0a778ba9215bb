package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same cancelClear() target as MemorySectionCancelClear, bound to its own presenter.
 */
internal class MemorySectionCancelClearPrompt(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "cancelClear", "cancelClear()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).cancelClear() }
}
