@file:JvmName("EntitlementGateKt")

package com.dralevo.aparte.licensing

import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.WriteAccess
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * DI wiring for the licensing layer: binds the always-active gate and always-writable access.
 */
val licensingModule: Module = module {
    // single yields one shared instance per Koin container; every consumer observes the same
    // state.
    single<EntitlementGate> { AlwaysActiveGate() }
    single<WriteAccess> { AlwaysWritable }
}
