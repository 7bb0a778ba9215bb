package com.dralevo.aparte.ui.designsystem

/** Marcas de provedores externos. */
enum class Brand { GOOGLE, MICROSOFT }
