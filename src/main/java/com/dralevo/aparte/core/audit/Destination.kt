package com.dralevo.aparte.core.audit

/**
 * A host Aparte may contact, labelled with the [purpose] it is contacted for.
 * [subdomains] marks whether subdomains of [host] are covered as well.
 */
data class Destination(
    val host: String,
    val purpose: DestinationPurpose,
    val subdomains: Boolean = false,
)
