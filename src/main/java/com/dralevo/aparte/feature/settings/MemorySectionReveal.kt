package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to reveal(); a receiver that is not a MemoryPresenter throws ClassCastException.
 */
internal class MemorySectionReveal(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "reveal", "reveal()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).reveal() }
}
