package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.HttpCall

/** An HTTP call with its request and response bodies, if any. */
data class HttpDetail(
    val call: HttpCall,
    val request: String?,
    val response: String?,
)
