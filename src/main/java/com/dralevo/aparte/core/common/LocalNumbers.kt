package com.dralevo.aparte.core.common

/**
 * Language-aware number rendering.
 */
object LocalNumbers {
    fun grouped(value: Long): String {
        // Grouping works on reversed digits: 1234567 chunks as 765/432/1 and reads back as
        // 1.234.567 in pt-BR.
        val digits = kotlin.math.abs(value).toString()
            .reversed()
            .chunked(3)
            .joinToString(Language.pick(".", ",")) // pt-BR groups thousands with a dot; en with a comma
            .reversed()
        return if (value < 0) "-$digits" else digits
    }

    /** One-decimal values ("1,5"/"1.5"): integer tenths rendered by hand. */
    fun oneDecimal(value: Double): String {
        val tenths = kotlin.math.round(value * 10).toLong()
        val sign = if (tenths < 0) "-" else ""
        // abs keeps the tenths digit unsigned: -1.46 gives -15 tenths, printed -1,5.
        return "$sign${kotlin.math.abs(tenths / 10)}${Language.pick(",", ".")}${kotlin.math.abs(tenths % 10)}"
    }
}
