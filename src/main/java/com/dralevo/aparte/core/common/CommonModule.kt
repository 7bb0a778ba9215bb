/*
 * Registers the production dispatchers and clocks as Koin singletons for injection.
 */
package com.dralevo.aparte.core.common

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Real dispatchers and the real clocks.
 */
val commonModule: Module = module {
    single<DispatcherProvider> { DefaultDispatchers }
    single<MonotonicClock> { TimeSourceClock }
    single<WallClock> { SystemWallClock }
    // get() resolves the Measurements argument by type from this container.
    single { Measurements(get()) }
}
