@file:JvmName("StoreVoiceKt")

package com.dralevo.aparte.feature.subscription

/**
 * O texto de cada loja: [appStore] fora da web; na web, o de [web], que só é avaliado
 * quando é a vez dele.
 */
fun voiced(appStore: String, web: () -> String): String =
    if (StoreVoice.web) web() else appStore
