/*
 * Immutable connection row where base_url, default_model and consent_at may be null, while
 * secret_ref and enabled_models_json are required strings.
 */
package com.dralevo.aparte.core.storage.db

data class Provider_connection (
    val id: kotlin.Long,
    val kind: kotlin.String,
    val display_name: kotlin.String,
    val base_url: kotlin.String?,
    val secret_ref: kotlin.String,
    val enabled_models_json: kotlin.String,
    val default_model: kotlin.String?,
    val consent_at: kotlin.Long?,
    val created_at: kotlin.Long,
)
