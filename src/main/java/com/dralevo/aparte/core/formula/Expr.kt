/*
 * Holds a parsed formula as an immutable tree: literal values and column references are leaves,
 * while calls, unary and binary operators, and percent nodes wrap their subexpressions.
 */
package com.dralevo.aparte.core.formula

/** The formula expression tree. */
sealed interface Expr {
    data class Literal(val value: Value) : Expr
    /** `column` or `Table.column`. */
    data class Ref(val table: String?, val column: String) : Expr
    data class Call(val name: String, val args: List<Expr>) : Expr
    data class Unary(val op: Char, val operand: Expr) : Expr
    data class Binary(val op: String, val left: Expr, val right: Expr) : Expr
    data class Percent(val operand: Expr) : Expr
}
