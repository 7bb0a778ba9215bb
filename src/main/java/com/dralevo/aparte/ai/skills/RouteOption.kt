package com.dralevo.aparte.ai.skills

/** One option the routing model can pick: an id and a description of when to call it. */
data class RouteOption(val id: Long, val trigger: String)
