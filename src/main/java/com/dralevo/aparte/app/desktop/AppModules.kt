package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.commonModule
import com.dralevo.aparte.licensing.licensingModule
import org.koin.core.module.Module

/** The shared Koin modules: the common core module and the licensing module. */
val sharedModules: List<Module> = listOf(commonModule, licensingModule)
