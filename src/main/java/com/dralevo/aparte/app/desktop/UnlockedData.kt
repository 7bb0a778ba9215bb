package com.dralevo.aparte.app.desktop

/** What unlocking hands this process: the key and, when one is set, the PIN. */
internal class UnlockedData(val key: ByteArray, val pin: String?)
