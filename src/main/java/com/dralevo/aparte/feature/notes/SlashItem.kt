package com.dralevo.aparte.feature.notes

// An item in the slash menu: a component to insert, or a query to ask.
sealed interface SlashItem {
    data class Component(val kind: SlashKind) : SlashItem

    /**
     * Being data classes, two Ask items with the same query compare equal.
     */
    data class Ask(val query: String) : SlashItem
}
