/*
 * Evaluates a sheet's formula cells and inline formulas into values and display text, resolving
 * column references lazily as each expression is walked. run() drives everything: for each formula
 * cell it calls cell(), which parses the source through evaluate() and walks the tree with eval(),
 * recursing into cell() for whatever a reference touches. Four maps are shared by every call:
 * computed values, cells currently being evaluated, parsed sources (failures included) and summary
 * verdicts. None of them is cleared in this class.
 */
package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.TextFold
import com.dralevo.aparte.core.common.localized

/**
 * Evaluates a [Sheet]'s formulas.
 *
 * Cell references are just expressions, so the dependencies are found during evaluation:
 * aggregating functions (`SUM`, `MIN`, …) read a whole column, while a reference in the
 * formula's own row reads one cell. A formula that refers to itself — directly or through
 * other cells — evaluates to a cycle error rather than recursing forever, and errors
 * propagate: whatever an erroring cell touches errors too.
 */
class Evaluator(private val sheet: Sheet) {

    /**
     * Finished values by cell, for formula and literal cells alike, so a cell is evaluated at most
     * once per evaluator however many formulas read it.
     */
    private val memo = HashMap<Key, Value>()
    /**
     * Cells whose evaluation has started but not finished; meeting one again means the chain of
     * references has looped back to it.
     */
    private val visiting = HashSet<Key>()
    /**
     * Parse results keyed by formula source text, so identical formulas in many rows are parsed
     * once; a syntax failure is cached as well as a success.
     */
    private val parsed = HashMap<String, Result<Expr>>()
    /**
     * Verdicts of summary(), keyed by cell, since the same cell is checked every time its column
     * is read whole.
     */
    private val summaries = HashMap<Key, Boolean>()

    /** Evaluates every formula cell and inline formula in [sheet]. */
    fun run(): Evaluation {
        // LinkedHashMap keeps results in sheet order: table, then row, then column.
        val cells = LinkedHashMap<CellRef, FormulaResult>()
        for ((t, table) in sheet.tables.withIndex()) {
            for ((r, row) in table.rows.withIndex()) {
                for ((c, raw) in row.cells.withIndex()) {
                    // Non-formula cells are skipped here; they are still read as literals when a
                    // formula refers to them.
                    val source = Formulas.source(raw) ?: continue
                    // cell() may already have computed this value while evaluating an earlier
                    // formula, in which case it comes straight from memo.
                    val value = cell(t, r, c)
                    cells[CellRef(row.line, c)] = FormulaResult(source, value, Display.text(value, sheet.style))
                }
            }
        }

        // Row is null, so an unqualified reference reads its whole column, and scalar() turns a
        // bare column into an error unless a function folds it.
        val inlines = sheet.inlines.map { formula ->
            val value = evaluate(formula.source, Context(formula.table, null)).scalar()
            InlineResult(formula, value, Display.text(value, sheet.style))
        }

        return Evaluation(sheet, cells, inlines)
    }

    /** The value of one cell, evaluating it and everything it depends on first. */
    private fun cell(t: Int, r: Int, c: Int): Value {
        val key = Key(t, r, c)
        // Hit for any cell already finished, whether formula or literal.
        memo[key]?.let { return it }

        // A column index past the end of a short row reads as blank rather than failing.
        val raw = sheet.tables[t].rows[r].cells.getOrNull(c) ?: return Value.Blank
        // Literal cells are memoized too but never enter visiting, since they cannot refer to
        // anything.
        val source = Formulas.source(raw) ?: return literal(raw).also { memo[key] = it }

        // The cycle error is returned without being memoized. Example: A is `=B+1` and B is
        // `=A+1`; cell(A) marks A, reads B, B reads A, finds it visiting and gets this error, so B
        // becomes the error and A, adding 1 to it, does too.
        if (key in visiting) {
            return Value.Error(
                FormulaError.CYCLE,
                localized("A fórmula depende dela mesma", "The formula depends on itself"),
            )
        }
        visiting += key
        val value = evaluate(source, Context(t, r)).scalar()
        // Removing the mark after evaluation keeps a later, unrelated read of the same cell from
        // being taken for a cycle.
        visiting -= key
        memo[key] = value
        return value
    }

    /** A single value; a whole column here is a type mismatch, not a crash. */
    private fun Value.scalar(): Value = when (this) {
        is Value.Column -> Value.Error(
            FormulaError.VALUE,
            localized(
                "O resultado é uma coluna inteira; use SOMA, MEDIA ou outra função",
                "The result is a whole column; use SUM, AVERAGE or another function",
            ),
        )
        else -> this
    }

    /** A raw cell that is not a formula: a number in this locale, text, or blank. */
    private fun literal(raw: String): Value {
        val clean = NumberText.clean(raw)
        if (clean.isEmpty()) return Value.Blank
        // Only NumberText.parse under the sheet's style decides whether content is a number;
        // otherwise the cleaned text is kept as text.
        val parsed = NumberText.parse(clean, sheet.style) ?: return Value.Text(clean)
        return Value.Num(parsed.value, parsed.currency)
    }

    // ── Expressions ──────────────────────────────────────────────────────────

    private fun evaluate(source: String, context: Context): Value {
        // getOrPut stores the Result, so a source that fails to parse is not parsed again; the
        // exception's message becomes the SYNTAX error text.
        val expr = parsed.getOrPut(source) { runCatching { FormulaParser.parse(source) } }
            .getOrElse { return Value.Error(FormulaError.SYNTAX, it.message ?: localized("Fórmula inválida", "Invalid formula")) }
        // Because cell() also goes through evaluate(), an ArithmeticException in a referenced
        // formula is caught there and reaches this formula as an error value.
        return try {
            eval(expr, context, whole = false)
        } catch (e: ArithmeticException) {
            Value.Error(FormulaError.DIV0, localized("Divisão por zero", "Division by zero"))
        }
    }

    /**
     * whole is false for an ordinary expression and true under an aggregating call, where a
     * reference must yield its full column instead of the cell in the formula's own row; Unary and
     * Percent apply per cell when their operand is a column.
     */
    private fun eval(expr: Expr, context: Context, whole: Boolean): Value {
        return when (expr) {
            is Expr.Literal -> expr.value
            is Expr.Ref -> ref(expr, context, whole)
            is Expr.Unary -> eval(expr.operand, context, whole).map { it.negate(expr.op) }
            is Expr.Percent -> eval(expr.operand, context, whole).map { it.percent() }
            is Expr.Binary -> binary(
                expr.op,
                eval(expr.left, context, whole),
                eval(expr.right, context, whole),
            )
            is Expr.Call -> call(expr, context, whole)
        }
    }

    /**
     * Resolves a reference to one cell or a whole column. Example: in row 2 of table 0, `=Valor *
     * 2` reads the cell (0, 2, Valor); inside `SOMA(Valor)` whole is true, so the same name yields
     * every row of Valor.
     */
    private fun ref(expr: Expr.Ref, context: Context, whole: Boolean): Value {
        // A qualified table is named; an unqualified one is the formula's own.
        val tableIndex = if (expr.table == null) {
            // With no table in context, only the TRUE/FALSE spellings still resolve.
            context.table ?: return constant(expr.column) ?: Value.Error(
                FormulaError.REF,
                localized(
                    "Não há tabela antes desta fórmula para achar “${expr.column}”",
                    "There is no table before this formula to find “${expr.column}”",
                ),
            )
        } else {
            // sheet.table returns every matching table index; a title must match exactly one for
            // the reference to resolve.
            val matches = sheet.table(expr.table)
            when {
                matches.isEmpty() -> return Value.Error(
                    FormulaError.REF,
                    localized(
                        "Não há tabela com o título “${expr.table}”",
                        "There is no table titled “${expr.table}”",
                    ),
                )
                matches.size > 1 -> return Value.Error(
                    FormulaError.REF,
                    localized(
                        "Há mais de uma tabela com o título “${expr.table}”; dê títulos diferentes",
                        "More than one table is titled “${expr.table}”; give them different titles",
                    ),
                )
                else -> matches.single()
            }
        }

        val table = sheet.tables[tableIndex]
        val columnIndex = table.column(expr.column)
            // A name that is not a column may still be a constant: `SE(STATUS = TRUE; ...)`.
            ?: return constant(expr.column) ?: Value.Error(
                FormulaError.REF,
                localized(
                    "A coluna “${expr.column}” não existe na tabela${table.title?.let { " “$it”" } ?: ""}",
                    "There is no column “${expr.column}” in the table${table.title?.let { " “$it”" } ?: ""}",
                ),
            )

        // The single-cell shortcut applies only within the formula's own table; a qualified
        // reference to another table always yields a column, even outside an aggregate.
        if (!whole && context.row != null && context.table == tableIndex) {
            return cell(tableIndex, context.row, columnIndex)
        }
        // The formula's own row is blanked, so a column total neither includes itself nor trips
        // the cycle check.
        val values = table.rows.indices.map { r ->
            // A summary cell inside this column is skipped — see summary() below.
            if (context.table == tableIndex && context.row == r || summary(tableIndex, r, columnIndex)) {
                Value.Blank
            } else {
                cell(tableIndex, r, columnIndex)
            }
        }
        // The column remembers its table so conditional() can evaluate a test in the matching row.
        return Value.Column(values, tableIndex)
    }

    /**
     * Whether the cell at ([t], [r], [c]) aggregates its own column — a `SOMA` at the foot —
     * and therefore must not be summed again.
     *
     * This is what lets every column carry its subtotal: `Valor (R$)` ends in `=SOMA(Valor (R$))`
     * and `Custo (R$)` in `=SOMA(Custo (R$))`, and neither masquerades as one more line item.
     * The check is structural, not by name, so a `SOMA` over a *different* column still counts.
     */
    private fun summary(t: Int, r: Int, c: Int): Boolean = summaries.getOrPut(Key(t, r, c)) {
        // A cell that is not a formula, fails to parse or has no header at c is never a summary;
        // parsing shares the parsed map with evaluate().
        val table = sheet.tables[t]
        val formula = table.rows[r].cells.getOrNull(c)?.let { Formulas.source(it) }
            ?.let { parsed.getOrPut(it) { runCatching { FormulaParser.parse(it) } }.getOrNull() }
            ?: return@getOrPut false
        val home = table.header.getOrNull(c)?.let { Sheet.key(it) } ?: return@getOrPut false
        // Passing the title's key lets a reference qualified with this table's own title count
        // like an unqualified one. Example: at the foot of Valor, `=SOMA(Valor) * 2` is a summary,
        // while `=Valor * 2` is not, because its reference sits outside any aggregating call.
        aggregates(formula, home, table.title?.let { Sheet.key(it) }, aggregating = false)
    }

    /** [aggregating] is true when an enclosing call folds a column, so anything it reaches is needed whole. */
    private fun aggregates(expr: Expr, column: String, table: String?, aggregating: Boolean): Boolean =
        when (expr) {
            is Expr.Ref -> {
                // A reference counts only when an enclosing call folds and its column key equals
                // this column's header key; a qualified one must also name this table.
                aggregating &&
                    Sheet.key(expr.column) == column &&
                    (expr.table == null || Sheet.key(expr.table) == table)
            }
            is Expr.Call -> {
                // Once a call folds, every argument beneath it, however deeply nested, is searched
                // with aggregating set; an unknown function name maps to null and starts no
                // folding.
                val folds = aggregating || FUNCTIONS[TextFold.fold(expr.name).uppercase()] in AGGREGATES
                expr.args.any { aggregates(it, column, table, folds) }
            }
            is Expr.Unary -> aggregates(expr.operand, column, table, aggregating)
            is Expr.Percent -> aggregates(expr.operand, column, table, aggregating)
            is Expr.Binary ->
                aggregates(expr.left, column, table, aggregating) ||
                    aggregates(expr.right, column, table, aggregating)
            is Expr.Literal -> false
        }

    /** `TRUE`/`FALSE`, which a hand-written checklist types both ways. */
    private fun constant(name: String): Value? = when (Sheet.key(name)) {
        "verdadeiro", "true" -> Value.Bool(true)
        "falso", "false" -> Value.Bool(false)
        else -> null
    }

    /**
     * Lifts a per-value operation over a column element by element, keeping the column's table.
     */
    private fun Value.map(block: (Value) -> Value): Value = when (this) {
        is Value.Column -> Value.Column(cells.map(block), table)
        else -> block(this)
    }

    private fun Value.negate(op: Char): Value {
        // Coercion first: blank becomes 0, booleans 0 or 1, text a VALUE error; only '-' flips the
        // sign, so unary plus still turns a blank into 0, and copy keeps the currency.
        val n = number()
        if (n !is Value.Num) return n
        return if (op == '-') n.copy(value = -n.value) else n
    }

    private fun Value.percent(): Value {
        val n = number()
        if (n !is Value.Num) return n
        // A new Num is built from the value alone, so the operand's currency is not passed on.
        // Example: 25% gives 0.25.
        return Value.Num(n.value / Decimal.HUNDRED)
    }

    // ── Coercion ─────────────────────────────────────────────────────────────

    /** A blank cell is 0 in arithmetic. */
    private fun Value.number(): Value = when (this) {
        is Value.Num -> this
        is Value.Blank -> Value.Num(Decimal.ZERO)
        is Value.Bool -> Value.Num(if (value) Decimal.ONE else Decimal.ZERO)
        is Value.Error -> this
        is Value.Text -> Value.Error(
            FormulaError.VALUE,
            localized("“$text” não é um número", "“$text” is not a number"),
        )
        is Value.Column -> scalar().number()
    }

    private fun binary(op: String, a: Value, b: Value): Value {
        // Errors win before anything else, the left operand's first, so an error in either operand
        // becomes the result.
        if (a is Value.Error) return a
        if (b is Value.Error) return b

        // A scalar is repeated against every cell of a column. Example: the column [1, 2, 3] times
        // 2 gives [2, 4, 6].
        if (a is Value.Column || b is Value.Column) {
            val size = (a as? Value.Column)?.cells?.size ?: (b as Value.Column).cells.size
            // Two columns must be the same length, which holds for columns of one table.
            if (a is Value.Column && b is Value.Column && a.cells.size != b.cells.size) {
                return Value.Error(
                    FormulaError.VALUE,
                    localized("As colunas têm tamanhos diferentes", "The columns have different sizes"),
                )
            }
            // The result takes the table of whichever operand is a column, the left one first.
            val table = (a as? Value.Column)?.table ?: (b as? Value.Column)?.table
            val cells = List(size) { i ->
                val x = (a as? Value.Column)?.cells?.get(i) ?: a
                val y = (b as? Value.Column)?.cells?.get(i) ?: b
                // Recursing per pair keeps an error in one cell confined to that cell of the
                // result column.
                binary(op, x, y)
            }
            return Value.Column(cells, table)
        }

        // `&` joins the display text of both sides, so numbers are concatenated as formatted in
        // the sheet's style.
        return when (op) {
            "&" -> Value.Text(Display.text(a, sheet.style) + Display.text(b, sheet.style))
            "=", "<>", "<", "<=", ">", ">=" -> Value.Bool(compare(op, a, b))
            else -> arithmetic(op, a, b)
        }
    }

    private fun arithmetic(op: String, a: Value, b: Value): Value {
        // A coercion failure is returned as the coerced error, for example a VALUE error naming a
        // text operand.
        val x = a.number() as? Value.Num ?: return a.number()
        val y = b.number() as? Value.Num ?: return b.number()

        // Money keeps its currency through + and −; two different currencies are an error.
        val currency = x.currency ?: y.currency
        // Example: R$10 + 5 gives R$15, while two amounts in different currencies give a VALUE
        // error.
        if (op == "+" || op == "-") {
            if (x.currency != null && y.currency != null && x.currency != y.currency) {
                return mixed(x.currency, y.currency)
            }
            val sum = if (op == "+") x.value + y.value else x.value - y.value
            return Value.Num(sum, currency)
        }

        // Multiplying two amounts of money, or dividing by money, drops the currency.
        return when (op) {
            "*" -> Value.Num(x.value * y.value, if (x.currency == null || y.currency == null) currency else null)
            "/" -> {
                // Division keeps the dividend's currency only when the divisor has none: R$10 / 2
                // gives R$5, R$10 / R$2 a plain 5. A zero divisor is reported here directly rather
                // than through ArithmeticException.
                if (y.value.isZero) {
                    return Value.Error(FormulaError.DIV0, localized("Divisão por zero", "Division by zero"))
                }
                Value.Num(x.value / y.value, if (y.currency == null) x.currency else null)
            }
            "^" -> {
                // The exponent must be a whole number from -64 to 64; a fractional or larger power
                // is a VALUE error.
                val exponent = y.value.toIntOrNull()?.takeIf { it in -64..64 }
                    ?: return Value.Error(
                        FormulaError.VALUE,
                        localized("O expoente precisa ser um número inteiro", "The exponent must be a whole number"),
                    )
                // Zero to a negative power would divide by zero, so it is caught before pow.
                if (x.value.isZero && exponent < 0) {
                    return Value.Error(FormulaError.DIV0, localized("Divisão por zero", "Division by zero"))
                }
                // Currency survives only a power of 1; R$3 ^ 2 gives a plain 9.
                Value.Num(x.value.pow(exponent), if (exponent == 1) x.currency else null)
            }
            else -> Value.Error(FormulaError.SYNTAX, op)
        }
    }

    private fun mixed(a: Currency, b: Currency): Value =
        Value.Error(
            FormulaError.VALUE,
            localized("Moedas diferentes: $a e $b", "Different currencies: $a and $b"),
        )

    private fun compare(op: String, a: Value, b: Value): Boolean {
        // Values of different kinds, such as a number against text or any pair with an error, are
        // never equal, and for ordering the numeric one sorts first. Example: 5 < "abc" is true
        // and 5 > "abc" false.
        val order = when {
            // Blank counts as 0 and booleans as 0 or 1, so TRUE = 1 holds and a blank equals 0.
            a.numeric() && b.numeric() -> (a.number() as Value.Num).value.compareTo((b.number() as Value.Num).value)
            a is Value.Text && b is Value.Text -> {
                // Two dates compare by calendar order rather than as text.
                val x = parseDate(a.text.trim(), null)
                val y = parseDate(b.text.trim(), null)
                // Unless both dates have a year, dateKey drops it on both sides: in a style other
                // than DOT, "05/03" against "01/04/2024" compares 305 with 401, so it is earlier.
                if (x != null && y != null) dateKey(x, y).compareTo(dateKey(y, x))
                else TextFold.fold(a.text.trim()).compareTo(TextFold.fold(b.text.trim()))
            }
            // A blank against text compares as empty text, so it sorts before any text whose
            // folded form is non-empty.
            a is Value.Blank && b is Value.Text -> "".compareTo(TextFold.fold(b.text.trim()))
            a is Value.Text && b is Value.Blank -> TextFold.fold(a.text.trim()).compareTo("")
            else -> return when (op) {
                "=" -> false
                "<>" -> true
                "<", "<=" -> a.numeric()
                else -> !a.numeric()
            }
        }
        return when (op) {
            "=" -> order == 0
            "<>" -> order != 0
            "<" -> order < 0
            "<=" -> order <= 0
            ">" -> order > 0
            else -> order >= 0
        }
    }

    /**
     * Blank and booleans count as numbers, which routes them into numeric comparison and
     * arithmetic.
     */
    private fun Value.numeric(): Boolean = this is Value.Num || this is Value.Blank || this is Value.Bool

    /**
     * The condition rule: non-zero numbers are true, blank is false, text is a VALUE error, and a
     * column becomes an error through scalar().
     */
    private fun Value.truth(): Value = when (this) {
        is Value.Bool -> this
        is Value.Num -> Value.Bool(!value.isZero)
        is Value.Blank -> Value.Bool(false)
        is Value.Error -> this
        is Value.Text -> Value.Error(
            FormulaError.VALUE,
            localized("“$text” não é verdadeiro nem falso", "“$text” is neither true nor false"),
        )
        is Value.Column -> scalar().truth()
    }

    // ── Functions ────────────────────────────────────────────────────────────

    private fun call(expr: Expr.Call, context: Context, whole: Boolean): Value {
        // Names are folded and upper-cased, then mapped to their English form, so every branch
        // below matches English names only.
        val name = FUNCTIONS[TextFold.fold(expr.name).uppercase()]
            ?: return Value.Error(
                FormulaError.NAME,
                localized("A função “${expr.name}” não existe", "There is no function “${expr.name}”"),
            )
        val args = expr.args

        // Returns an error when the argument count falls outside n and null otherwise, so each
        // branch opens with `?.let { return it }`.
        fun exactly(n: IntRange): Value? = if (args.size !in n) {
            Value.Error(
                FormulaError.SYNTAX,
                localized(
                    "${expr.name} recebeu ${args.size} argumentos",
                    "${expr.name} got ${args.size} arguments",
                ),
            )
        } else {
            null
        }

        return when (name) {
            "SUM", "MIN", "MAX", "AVERAGE", "COUNT" -> {
                exactly(1..64)?.let { return it }
                // Arguments are evaluated whole, so a reference yields its full column even from a
                // row formula, and columns and single values mix, as in SOMA(Valor; 10).
                aggregate(name, args.flatMap { flatten(eval(it, context, whole = true)) })
            }
            "SUMIF", "COUNTIF" -> {
                exactly(2..3)?.let { return it }
                conditional(name, args, context)
            }
            "IF" -> {
                exactly(2..3)?.let { return it }
                // Only the chosen branch is evaluated, so an error in the other one never reaches
                // the result; with no third argument a false test gives FALSE.
                eval(args[0], context, whole).truth().let { test ->
                    if (test !is Value.Bool) return test
                    when {
                        test.value -> eval(args[1], context, whole)
                        args.size == 3 -> eval(args[2], context, whole)
                        else -> Value.Bool(false)
                    }
                }
            }
            "AND", "OR" -> {
                exactly(1..64)?.let { return it }
                // truth() leaves only Bool or Error, so once errors are returned the cast to Bool
                // below holds.
                val values = args.map { eval(it, context, whole).truth() }
                    .flatMap { flatten(it) }
                values.firstOrNull { it is Value.Error }?.let { return it }
                val bools = values.map { (it as Value.Bool).value }
                Value.Bool(if (name == "AND") bools.all { it } else bools.any { it })
            }
            "NOT" -> {
                exactly(1..1)?.let { return it }
                eval(args[0], context, whole).truth().let { if (it is Value.Bool) Value.Bool(!it.value) else it }
            }
            "ROUND" -> {
                exactly(1..2)?.let { return it }
                val value = eval(args[0], context, whole).number()
                if (value !is Value.Num) return value
                if (args.size == 2) {
                    val places = eval(args[1], context, whole).number()
                    if (places !is Value.Num) return places
                    // Places must be a whole number from 0 to 20; copy keeps the currency of the
                    // rounded value.
                    val n = places.value.toIntOrNull()?.takeIf { it in 0..20 }
                        ?: return Value.Error(
                            FormulaError.VALUE,
                            localized("Casas decimais inválidas", "Invalid decimal places"),
                        )
                    value.copy(value = value.value.rounded(n))
                } else {
                    // Without a second argument the value is rounded to a whole number.
                    value.copy(value = value.value.rounded(0))
                }
            }
            "ABS" -> {
                exactly(1..1)?.let { return it }
                // Through map, ABS applies to each cell of a column.
                eval(args[0], context, whole).map {
                    val n = it.number()
                    if (n is Value.Num) n.copy(value = n.value.abs()) else n
                }
            }
            "DAY", "MONTH", "YEAR" -> {
                exactly(1..1)?.let { return it }
                // The year that completes a date written without one comes from the referenced
                // column's table when the argument is a plain reference, otherwise from the
                // formula's own table.
                val table = (args[0] as? Expr.Ref)?.let { refTable(it, context) } ?: context.table
                eval(args[0], context, whole).map { value -> date(name, value, table) }
            }
            else -> Value.Error(FormulaError.NAME, expr.name)
        }
    }

    /**
     * An unknown or ambiguous title gives null here, and the caller then falls back to the
     * formula's table.
     */
    private fun refTable(ref: Expr.Ref, context: Context): Int? =
        if (ref.table == null) context.table else sheet.table(ref.table).singleOrNull()

    /** A column contributes every one of its cells; any other value contributes itself. */
    private fun flatten(value: Value): List<Value> = when (value) {
        is Value.Column -> value.cells
        else -> listOf(value)
    }

    private fun aggregate(name: String, values: List<Value>): Value {
        // The first error among the inputs is the result; after that only numbers count, so text,
        // blanks and booleans are skipped.
        values.firstOrNull { it is Value.Error }?.let { return it }
        val numbers = values.filterIsInstance<Value.Num>()
        // COUNT returns before the currency check, so mixed currencies do not affect it.
        if (name == "COUNT") return Value.Num(Decimal.of(numbers.size))

        // Numbers without a currency mix with one currency, which the result then carries; two
        // distinct currencies are an error.
        val currency = numbers.mapNotNull { it.currency }.distinct()
        if (currency.size > 1) return mixed(currency[0], currency[1])
        val unit = currency.firstOrNull()

        // With no numbers, SUM, MIN and MAX give 0 with no currency and AVERAGE a DIV0 error.
        if (numbers.isEmpty()) {
            return if (name == "AVERAGE") {
                Value.Error(
                    FormulaError.DIV0,
                    localized("Não há números para a média", "There are no numbers to average"),
                )
            } else {
                Value.Num(Decimal.ZERO, unit)
            }
        }

        val nums = numbers.map { it.value }
        // Example: [R$10, blank, "x", R$20] gives SUM R$30, AVERAGE R$15 over two numbers, MAX
        // R$20 and COUNT 2.
        val result = when (name) {
            "SUM" -> nums.fold(Decimal.ZERO, Decimal::plus)
            "MAX" -> nums.max()
            "MIN" -> nums.min()
            else -> nums.fold(Decimal.ZERO, Decimal::plus) / Decimal.of(nums.size)
        }
        return Value.Num(result, unit)
    }

    private fun conditional(name: String, args: List<Expr>, context: Context): Value {
        // The range is evaluated whole and must be a column; its error, if any, is returned as is.
        val range = eval(args[0], context, whole = true)
        if (range is Value.Error) return range
        if (range !is Value.Column) {
            return Value.Error(
                FormulaError.VALUE,
                localized(
                    "$name precisa de uma coluna no primeiro argumento",
                    "$name needs a column as its first argument",
                ),
            )
        }

        val selected = ArrayList<Value>()
        if (args.size == 3) {
            // The criterion is evaluated once with no row and applied to every cell of the range,
            // whose matches pick the target cells at the same index.
            val criterion = eval(args[1], Context(context.table, null), whole = false)
            if (criterion is Value.Error) return criterion
            val target = eval(args[2], context, whole = true)
            if (target is Value.Error) return target
            // Range and target must have the same number of cells, which holds for two columns of
            // one table.
            if (target !is Value.Column || target.cells.size != range.cells.size) {
                return Value.Error(
                    FormulaError.VALUE,
                    localized("As colunas têm tamanhos diferentes", "The columns have different sizes"),
                )
            }
            range.cells.forEachIndexed { i, cell ->
                if (matches(cell, criterion)) selected += target.cells[i]
            }
        } else {
            // Without a target, the range's own cells are the ones summed or counted.
            range.cells.forEachIndexed { i, cell ->
                // The formula's own row is not judged; its cell is already blank in the range.
                if (range.table == context.table && i == context.row) return@forEachIndexed
                // The test is evaluated in the row of the cell it judges.
                val verdict = eval(args[1], Context(range.table, i), whole = false)
                if (verdict is Value.Error) return verdict
                // A Bool verdict decides the row directly; any other value is matched against the
                // cell. Example: `SOMASE(Valor; Valor > 100)` keeps rows whose own Valor exceeds
                // 100.
                val keep = if (verdict is Value.Bool) verdict.value else matches(cell, verdict)
                if (keep) selected += cell
            }
        }

        // SUMIF sums through aggregate, so an error among the selected cells becomes the result
        // and non-numbers are ignored; COUNTIF counts every selected cell whatever its type.
        return if (name == "COUNTIF") Value.Num(Decimal.of(selected.size)) else aggregate("SUM", selected)
    }

    /** A criterion is itself a small formula-shaped query: `SOMASE(Periodo; ">=01/04"; Gastos)`. */
    private fun matches(cell: Value, criterion: Value): Boolean {
        if (criterion is Value.Text) {
            // The pattern matches any text, the operator group being empty when none leads, so
            // only a leading operator turns the text into a comparison.
            val match = CRITERION.matchEntire(criterion.text.trim())
            if (match != null && match.groupValues[1].isNotEmpty()) {
                val operand = match.groupValues[2].trim()
                // The operand becomes a number when it parses in the sheet's style, otherwise
                // text, which compare() may still order as dates. Example: ">=100" keeps cells
                // holding 100 or more.
                val literal = NumberText.parse(operand, sheet.style)
                    ?.let { Value.Num(it.value, it.currency) }
                    ?: Value.Text(operand)
                // "!=" is accepted as another spelling of "<>".
                return compare(match.groupValues[1].replace("!=", "<>"), cell, literal)
            }
        }
        // Without an operator, or with a non-text criterion, the test is equality, so two texts
        // match when they are equal dates or their folded forms are equal.
        return compare("=", cell, criterion)
    }

    /** A sortable number for [date]; the year counts only when [other] has one too. */
    private fun dateKey(date: Triple<Int, Int, Int?>, other: Triple<Int, Int, Int?>): Decimal {
        // Example: 15/03/2024 against another dated value gives 20240315; if either side lacks a
        // year both use 0, giving 315.
        val year = if (date.third != null && other.third != null) date.third!! else 0
        return Decimal.of(year * 10000 + date.second * 100 + date.first)
    }

    /**
     * An error passes through; numbers are turned into plain text and parsed like any date string,
     * while blanks and booleans end in the error below.
     */
    private fun date(name: String, value: Value, table: Int?): Value {
        if (value is Value.Error) return value
        val text = when (value) {
            is Value.Text -> value.text
            is Value.Num -> value.value.plain()
            else -> null
        }

        val (day, month, year) = text?.let {
            // A missing year is filled from the table's year, or from the sheet's when the table
            // has none or no table is known.
            parseDate(it.trim(), table?.let { t -> sheet.tables[t].year ?: sheet.year } ?: sheet.year)
        }
            ?: return Value.Error(
                FormulaError.VALUE,
                localized("“${text ?: ""}” não é uma data", "“${text ?: ""}” is not a date"),
            )

        return when (name) {
            "DAY" -> Value.Num(Decimal.of(day))
            "MONTH" -> Value.Num(Decimal.of(month))
            else -> year?.let { Value.Num(Decimal.of(it)) }
                ?: Value.Error(
                    FormulaError.VALUE,
                    localized("A data não tem ano", "The date has no year"),
                )
        }
    }

    /** `dd/mm`, `dd/mm/yy`, `dd/mm/yyyy` (month first in the dot style), or `yyyy-mm-dd`. */
    private fun parseDate(text: String, fallbackYear: Int?): Triple<Int, Int, Int?>? {
        // ISO dates always carry their own year; the fallback applies only to the slash form.
        ISO.matchEntire(text)?.let { match ->
            val (y, m, d) = match.destructured
            return valid(d.toInt(), m.toInt(), y.toInt())
        }
        SLASH.matchEntire(text)?.let { match ->
            val first = match.groupValues[1].toInt()
            val second = match.groupValues[2].toInt()
            // Two-digit years count from 2000, so 24 becomes 2024; repeated slashes between parts
            // are accepted.
            val y = match.groupValues[3].takeIf { it.isNotEmpty() }?.toInt()?.let { if (it < 100) 2000 + it else it }
                ?: fallbackYear
            // With a dot as decimal separator, dates are written month first.
            val swap = sheet.style == NumberStyle.DOT
            return if (swap) valid(second, first, y) else valid(first, second, y)
        }
        return null
    }

    /**
     * Day and month are range-checked against 1 to 31 and 1 to 12; anything outside yields null.
     */
    private fun valid(day: Int, month: Int, year: Int?): Triple<Int, Int, Int?>? =
        if (day in 1..31 && month in 1..12) Triple(day, month, year) else null

    /** Where a formula is evaluated: its table and row, when it has them. */
    private data class Context(val table: Int?, val row: Int?)

    /** One cell of the sheet, by table, row and column index. */
    private data class Key(val table: Int, val row: Int, val column: Int)

    /**
     * Patterns and name tables shared by every evaluator.
     */
    private companion object {
        /**
         * Group 1 is an optional leading comparison operator and group 2 the rest; two-character
         * operators come first in the alternation so ">=" is not read as ">" followed by "=".
         */
        val CRITERION = Regex("""^(>=|<=|<>|!=|>|<|=)?(.*)$""")
        /**
         * Year, month and day, in the order parseDate destructures them.
         */
        val ISO = Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})$""")
        /**
         * Two one- or two-digit parts and an optional two-to-four-digit year; which part is the
         * day depends on sheet.style.
         */
        val SLASH = Regex("""^(\d{1,2})/+(\d{1,2})(?:/+(\d{2,4}))?$""")

        /** Functions that fold a column: anything reached inside them is needed whole. */
        val AGGREGATES = setOf("SUM", "MIN", "MAX", "AVERAGE", "COUNT", "SUMIF", "COUNTIF")

        /** Function names, in Portuguese and English, mapped to their English name. */
        val FUNCTIONS: Map<String, String> = mapOf(
            "SOMA" to "SUM", "SUM" to "SUM",
            "SOMASE" to "SUMIF", "SUMIF" to "SUMIF",
            "CONT" to "COUNT", "COUNT" to "COUNT",
            "CONTSE" to "COUNTIF", "COUNTIF" to "COUNTIF",
            "MIN" to "MIN", "MAX" to "MAX",
            "MEDIA" to "AVERAGE", "AVERAGE" to "AVERAGE",
            "ARRED" to "ROUND", "ROUND" to "ROUND",
            "ABS" to "ABS",
            "SE" to "IF", "IF" to "IF",
            "E" to "AND", "AND" to "AND",
            "OU" to "OR", "OR" to "OR",
            "NAO" to "NOT", "NOT" to "NOT",
            "DIA" to "DAY", "DAY" to "DAY",
            "MES" to "MONTH", "MONTH" to "MONTH",
            "ANO" to "YEAR", "YEAR" to "YEAR",
        )
    }
}
