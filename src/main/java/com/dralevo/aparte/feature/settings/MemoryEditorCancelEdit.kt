package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same cancel() target as MemoryEditorCancel, bound to its own presenter.
 */
internal class MemoryEditorCancelEdit(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).cancel() }
}
