@file:JvmName("FakeScriptKt")

package com.dralevo.aparte.app.desktop.fake

/** Builds a [Bi] from both texts with their common indent removed. */
fun bi(
    pt: String,
    en: String,
): Bi = Bi(pt.trimIndent(), en.trimIndent())
