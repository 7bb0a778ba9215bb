package com.dralevo.aparte.ai.privacy

/** The neutralized text and how many injections of each kind it held. */
class Neutralized(val text: String, val counts: Map<InjectionKind, Int>)
