package com.dralevo.aparte.ai.privacy

/** One suspected override, by where it starts and ends and which [InjectionKind] fired. */
data class InjectionHit(val start: Int, val end: Int, val kind: InjectionKind)
