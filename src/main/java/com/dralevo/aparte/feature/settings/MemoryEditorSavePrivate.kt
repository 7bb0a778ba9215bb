package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same save() target as MemoryEditorSave, bound to its own presenter.
 */
internal class MemoryEditorSavePrivate(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "save", "save()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).save() }
}
