/*
 * Holds the store products found for plans, plus an optional failure.
 */
package com.dralevo.aparte.licensing

data class ProductsResult(val products: List<StoreProduct>, val failure: StoreFailure? = null) {
    /**
     * Returns the first product whose plan equals the given one, or null.
     */
    fun of(plan: PlanId): StoreProduct? = products.find { it.plan == plan }
}
