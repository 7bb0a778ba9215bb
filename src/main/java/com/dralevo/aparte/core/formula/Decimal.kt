/*
 * Holds exact decimal numbers as a sign, a digit string and a scale, and does all arithmetic on
 * those digit strings, never through floating point. Public operators line the operands up to a
 * common scale with shift, call the private digit helpers (add, subtract, multiply, divide,
 * compare), and rebuild the result through the private of, which puts every value into one
 * canonical form. Products and quotients are capped at MAX_SCALE fractional digits by rounding
 * half-up, while sums keep the larger scale of their operands.
 */
package com.dralevo.aparte.core.formula

/**
 * A tiny exact base-10 value (sign · unscaled digits · scale) — exact money/count math with no
 * floating-point error. Deliberately minimal: just what formulas need (+ − × ÷ compare, pow, round).
 */
class Decimal private constructor(
    val negative: Boolean,
    /** Unscaled digit string, most-significant first, no leading zeros ("0" for zero). */
    private val digits: String,
    /** Digits after the decimal point. */
    val scale: Int,
) : Comparable<Decimal> {
    /**
     * This check holds because of() turns every zero result into ZERO, so zero has no other
     * spelling.
     */
    val isZero: Boolean get() = digits == "0"

    val isInteger: Boolean get() = scale == 0

    /**
     * Aligns both operands to the larger scale. Example: 1.5 + 0.25 makes s = 2, a = "150", b =
     * "25", so add gives "175" at scale 2, which is 1.75.
     */
    operator fun plus(other: Decimal): Decimal {
        val s = maxOf(scale, other.scale)
        val a = shift(digits, s - scale)
        val b = shift(other.digits, s - other.scale)
        if (negative == other.negative) return of(negative, add(a, b), s)
        // When the signs differ, the larger magnitude keeps its sign, and subtract is always
        // called larger-first because it needs a ≥ b.
        val cmp = compare(a, b)
        return when {
            cmp == 0 -> ZERO
            cmp > 0 -> of(negative, subtract(a, b), s)
            else -> of(other.negative, subtract(b, a), s)
        }
    }

    /**
     * Zero returns itself, so no negative zero can exist; compareTo's sign shortcut relies on
     * that.
     */
    operator fun unaryMinus(): Decimal = if (isZero) this else Decimal(!negative, digits, scale)

    operator fun minus(other: Decimal): Decimal = plus(-other)

    operator fun times(other: Decimal): Decimal =
        of(negative != other.negative, multiply(digits, other.digits), scale + other.scale).limited()

    /** Division to one digit past [MAX_SCALE] fractional digits, then rounded to [MAX_SCALE]. */
    operator fun div(other: Decimal): Decimal {
        // Pads the dividend with MAX_SCALE + 1 extra digits so the truncated integer quotient has
        // one guard digit for the half-up rounding.
        if (other.isZero) throw ArithmeticException("division by zero")
        if (isZero) return ZERO
        // this / other  =  digits * 10^(other.scale + extra)  /  (other.digits * 10^scale)
        val extra = MAX_SCALE + 1
        val num = shift(digits, other.scale + extra)
        val den = shift(other.digits, scale)
        // Example: 1 / 3 makes num "1" followed by 21 zeros and den "3", giving 21 threes at scale
        // 21, which rounds to twenty threes after the point.
        return of(negative != other.negative, divide(num, den), extra).rounded(MAX_SCALE)
    }

    fun abs(): Decimal = if (negative) -this else this

    fun pow(exponent: Int): Decimal {
        // A negative exponent becomes one division of ONE by the positive power, so it is rounded
        // to MAX_SCALE. Exponent 0 gives ONE.
        if (exponent < 0) return ONE.div(pow(-exponent))
        return (0 until exponent).fold(ONE) { acc, _ -> acc * this }
    }

    /** Rounded (half-up) to [places] fractional digits. */
    fun rounded(places: Int): Decimal {
        val p = places.coerceAtLeast(0)
        if (scale <= p) return this
        val drop = scale - p
        // Example: 0.125 to 2 places has digits "125" and scale 3, padded to "0125". kept is
        // "012", the dropped digit is '5', so it becomes "013", which is 0.13.
        val padded = digits.padStart(scale + 1, '0') // ensure at least one int digit
        val kept = padded.dropLast(drop)
        val first = padded[padded.length - drop]
        // Only the first dropped digit decides the rounding. A carry such as "099" + 1 lengthens
        // the digits, and of() normalizes the result again.
        val rounded = if (first >= '5') add(kept, "1") else kept
        return of(negative, rounded, p)
    }

    /** The integer value, or null if fractional or longer than nine digits. */
    fun toIntOrNull(): Int? =
        if (scale == 0 && digits.length <= 9) digits.toInt().let { if (negative) -it else it } else null

    /** Plain string with `.` as the decimal point. */
    fun plain(): String {
        // Left-padding to scale + 1 digits makes sure at least one digit stays before the point,
        // so 0.05 prints as "0.05".
        val padded = digits.padStart(scale + 1, '0')
        val int = padded.dropLast(scale)
        val frac = if (scale > 0) "." + padded.takeLast(scale) else ""
        return (if (negative) "-" else "") + int + frac
    }

    /** Locale-formatted for display, with a grouping separator (or none). */
    fun format(
        decimal: Char,
        group: Char?,
        minFraction: Int,
        maxFraction: Int,
    ): String {
        // Example: 1234567.5 with group ',' and 2/2 fraction digits gives intPart "1,234,567" and
        // frac "50". Trailing zeros come back only up to minFraction, because rounded() strips
        // them.
        val v = rounded(maxFraction)
        val padded = v.digits.padStart(v.scale + 1, '0')
        val intPart = padded.dropLast(v.scale).let { i ->
            if (group == null) {
                return@let i
            }
            i.reversed().chunked(3).joinToString(group.toString()).reversed()
        }
        val fracFull = padded.takeLast(v.scale).padEnd(minFraction, '0')
        val frac = if (fracFull.isNotEmpty()) decimal + fracFull else ""
        return (if (v.negative) "-" else "") + intPart + frac
    }

    override fun compareTo(other: Decimal): Int {
        // Any two values of different sign are ordered by sign alone. This is sound because zero
        // is never negative.
        if (negative != other.negative) return if (negative) -1 else 1
        val s = maxOf(scale, other.scale)
        val cmp = compare(shift(digits, s - scale), shift(other.digits, s - other.scale))
        return if (negative) -cmp else cmp
    }

    /**
     * Field equality matches numeric equality only because of() strips leading and trailing zeros,
     * so 1.50 and 1.5 share digits "15" and scale 1.
     */
    override fun equals(other: Any?) =
        other is Decimal && negative == other.negative && digits == other.digits && scale == other.scale

    override fun hashCode(): Int = 31 * (31 * digits.hashCode() + scale) + negative.hashCode()

    override fun toString(): String = plain()

    private fun limited(): Decimal = if (scale > MAX_SCALE) rounded(MAX_SCALE) else this

    companion object {
        const val MAX_SCALE = 20

        private val PLAIN = Regex("""^(-?)(\d+)(?:\.(\d+))?$""")

        val ZERO = Decimal(false, "0", 0)
        val ONE = Decimal(false, "1", 0)
        val HUNDRED = Decimal.of(100)

        fun of(value: Long): Decimal = parse(value.toString())!!

        fun of(value: Int): Decimal = of(value.toLong())

        /** Parse a plain `[-]int[.frac]` literal; null if malformed. */
        fun parse(text: String): Decimal? {
            val m = PLAIN.matchEntire(text.trim()) ?: return null
            val (sign, int, frac) = m.destructured
            return of(sign == "-", int + frac, frac.length)
        }

        /**
         * This is the single canonicalizing constructor path: leading zeros are stripped, trailing
         * fractional zeros are dropped with the scale lowered to match, and any zero becomes ZERO.
         */
        private fun of(
            negative: Boolean,
            rawDigits: String,
            scale: Int,
        ): Decimal {
            val stripped = rawDigits.trimStart('0').ifEmpty { "0" }
            // trailing zeros below the decimal point collapse
            var d = stripped
            var s = scale
            while (s > 0 && d.length > 1 && d.last() == '0') {
                d = d.dropLast(1)
                s -= 1
            }
            if (d == "0") return ZERO
            return Decimal(negative, d, s)
        }

        private fun shift(
            digits: String,
            places: Int,
        ): String = if (places <= 0 || digits == "0") digits else digits + "0".repeat(places)

        private fun compare(
            a: String,
            b: String,
        ): Int {
            // Leading zeros are ignored, so numbers with more digits are greater. Equal lengths
            // fall back to string order, which matches numeric order for digit strings.
            val x = a.trimStart('0')
            val y = b.trimStart('0')
            if (x.length != y.length) return x.length.compareTo(y.length)
            return x.compareTo(y)
        }

        private fun add(
            a: String,
            b: String,
        ): String {
            val out = StringBuilder()
            var i = a.lastIndex
            var j = b.lastIndex
            var carry = 0
            // Goes from the right with a carry. The loop keeps running while a carry remains, so
            // "95" + "7" gives "102".
            while (i >= 0 || j >= 0 || carry > 0) {
                val sum = (if (i >= 0) a[i--] - '0' else 0) + (if (j >= 0) b[j--] - '0' else 0) + carry
                out.append(('0' + sum % 10))
                carry = sum / 10
            }
            return out.reverse().toString()
        }

        // a ≥ b
        private fun subtract(
            a: String,
            b: String,
        ): String {
            val out = StringBuilder()
            var i = a.lastIndex
            var j = b.lastIndex
            var borrow = 0
            while (i >= 0) {
                var d = (a[i--] - '0') - (if (j >= 0) b[j--] - '0' else 0) - borrow
                if (d < 0) {
                    d += 10
                    borrow = 1
                } else {
                    borrow = 0
                }
                out.append(('0' + d))
            }
            // The caller must pass a ≥ b, otherwise a final borrow would be lost. Leading zeros
            // left by borrows are trimmed.
            return out.reverse().toString().trimStart('0').ifEmpty { "0" }
        }

        private fun multiply(
            a: String,
            b: String,
        ): String {
            // This is schoolbook multiplication: the digit product of a[i] and b[j] lands at cell
            // i + j + 1, and its carry moves to cell i + j, so a.length + b.length cells always
            // fit the product.
            val result = IntArray(a.length + b.length)
            for (i in a.indices.reversed()) {
                for (j in b.indices.reversed()) {
                    val mul = (a[i] - '0') * (b[j] - '0') + result[i + j + 1]
                    result[i + j + 1] = mul % 10
                    result[i + j] += mul / 10
                }
            }
            return result.joinToString("").trimStart('0').ifEmpty { "0" }
        }

        // Long division producing the integer quotient digits (remainder discarded — caller pre-scales).
        private fun divide(
            num: String,
            den: String,
        ): String {
            val quotient = StringBuilder()
            var rem = "0"
            for (d in num) {
                // Brings down one dividend digit. Since rem was below den before, rem is now below
                // ten times den, so q stays a single digit from 0 to 9.
                rem = (rem + d).trimStart('0').ifEmpty { "0" }
                var q = 0
                while (compare(rem, den) >= 0) {
                    rem = subtract(rem, den)
                    q += 1
                }
                quotient.append(('0' + q))
            }
            return quotient.toString().trimStart('0').ifEmpty { "0" }
        }
    }
}
