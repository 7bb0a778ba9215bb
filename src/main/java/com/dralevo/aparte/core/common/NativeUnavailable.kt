package com.dralevo.aparte.core.common

/** Carga da biblioteca nativa falhou. */
class NativeUnavailable(message: String) : Exception(message)
