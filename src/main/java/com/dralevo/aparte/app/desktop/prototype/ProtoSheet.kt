package com.dralevo.aparte.app.desktop.prototype

/** Modal sheets: ask, record, and the context and prep editors. */
enum class ProtoSheet { ASK, RECORD, EDIT_CONTEXT, EDIT_PREP }
