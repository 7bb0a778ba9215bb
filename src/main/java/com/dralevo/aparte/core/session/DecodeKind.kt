package com.dralevo.aparte.core.session

/** What a decode request is for. */
internal enum class DecodeKind { PROVISIONAL, FINAL, CAPTION }
