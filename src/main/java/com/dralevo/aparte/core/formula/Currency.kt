package com.dralevo.aparte.core.formula

/**
 * A currency, identified by its case-insensitively-stable ISO code. Built once from whatever token the
 * script carries, so `"R$"`, `"BRL"`, and `"REAL"` unify under one key.
 */
class Currency(
    /** The symbol as written, used to display the (first-written) currency. */
    val symbol: String,
) {
    /** The currency key, for equality. */
    val key: String get() = keyOf(symbol)

    /**
     * Equality goes by the folded key, so currencies written "R$" and "REAIS" are equal, though
     * each still prints its own symbol.
     */
    override fun equals(other: Any?) = other is Currency && other.key == key

    /**
     * Hashes the key rather than the symbol, so equal currencies land in the same hash bucket.
     */
    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = symbol

    companion object {
        // Symbols and names (singular or plural, any case) fold onto the canonical code.
        private fun keyOf(symbol: String): String =
            when (val s = symbol.uppercase()) {
                "BRL", "R$", "REAL", "REAIS" -> "BRL"
                "USD", "US$", "U$", "$", "DOLAR", "DÓLAR", "DOLARES", "DÓLARES" -> "USD"
                "EUR", "€" -> "EUR"
                "GBP", "£" -> "GBP"
                else -> s // anything else stands as its own currency
            }

        /** How an ISO currency key is shown back to the user in warnings/annotations. */
        fun shown(symbol: String): String =
            when (symbol.uppercase()) {
                "BRL" -> "R$"
                "USD" -> "US$"
                "EUR" -> "€"
                "GBP" -> "£"
                "DOLAR", "DÓLAR", "DOLARES", "DÓLARES" -> "US$"
                "REAL", "REAIS" -> "R$"
                else -> symbol
            }
    }
}
