package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to keepEditing() on the presenter; the receiver must be a MemoryPresenter.
 */
internal class MemoryEditorKeepEditing(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "keepEditing", "keepEditing()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).keepEditing() }
}
