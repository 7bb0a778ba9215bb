package com.dralevo.aparte.feature.audit

/** Default `contentType` for lazy list `items`: every item gets no content type. */
internal val NullContentType: (Any) -> Any? = { null }
