package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls cancel() on the bound presenter; any other receiver type throws ClassCastException.
 */
internal class MemoryEditorCancel(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).cancel() }
}
