package com.dralevo.aparte.core.analytics

/**
 * One catalogue entry as a tracked item.
 */
data class AnalyticsItem(val id: String, val price: Double? = null) {
    /** The item as a flat property map; price is left out when unknown. */
    val properties: Map<String, AnalyticsValue>
        get() = listOfNotNull(
            "item_id" to AnalyticsValue.Text(id),
            "item_name" to AnalyticsValue.Text(id),
            price?.let { "price" to AnalyticsValue.Decimal(it) },
            // Always a single item.
            "quantity" to AnalyticsValue.Integer(1),
        ).toMap()
}
