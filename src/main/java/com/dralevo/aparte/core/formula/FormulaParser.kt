/*
 * Turns formula text into an Expr tree in two passes: the Lexer scans the whole source into a
 * token list that always ends with one END token, and the Parser walks that list by recursive
 * descent. Each precedence level is its own method, from loosest to tightest: comparison, concat
 * (&), additive, multiplicative, power, unary, postfix percent, then primary. The Lexer rewrites
 * glyphs such as ×, ÷, − and != into their ASCII forms, so the Parser only checks ASCII operators.
 * Syntax errors surface as FormulaSyntaxException with localized text, and parseOrNull turns any
 * thrown exception into null.
 */
package com.dralevo.aparte.core.formula

import com.dralevo.aparte.core.common.localized

/**
 * Scans and parses an Aparte formula into an [Expr] tree.
 */
object FormulaParser {
    /** Parses [source], the formula text. */
    fun parse(source: String): Expr = Parser(Lexer(source).tokens()).parseAll()

    /** [parse], or `null` when the source is not a well-formed formula. */
    fun parseOrNull(source: String): Expr? = runCatching { parse(source) }.getOrNull()

    enum class Kind { NUMBER, STRING, NAME, OP, OPEN, CLOSE, SEPARATOR, DOT, END }

    data class Token(val kind: Kind, val text: String, val position: Int)

    private class Lexer(private val source: String) {
        /** When the source contains `;`, `,` may also be a decimal mark inside numbers. */
        private val semicolons = source.contains(';')
        private var i = 0

        fun tokens(): List<Token> {
            val out = ArrayList<Token>()
            while (true) {
                skipSpace()
                if (i >= source.length) {
                    out.add(Token(Kind.END, "", i))
                    return out
                }
                val start = i
                val c = source[i]
                val token = when {
                    c.isDigit() -> Token(Kind.NUMBER, number(), start)
                    // Double quotes produce a STRING literal, while single quotes produce a NAME,
                    // so a quoted name can hold spaces or other characters a bare name cannot.
                    c == '"' || c == '“' || c == '”' -> Token(Kind.STRING, quoted(), start)
                    c == '\'' || c == '‘' || c == '’' -> Token(Kind.NAME, quoted(), start)
                    c.isLetter() || c == '_' -> Token(Kind.NAME, name(), start)
                    c == '(' -> Token(Kind.OPEN, "(".also { i++ }, start)
                    c == ')' -> Token(Kind.CLOSE, ")".also { i++ }, start)
                    // Both marks always separate arguments here; a comma only becomes a decimal
                    // mark inside number(), which runs before this branch.
                    c == ';' || c == ',' -> Token(Kind.SEPARATOR, c.toString().also { i++ }, start)
                    c == '.' -> Token(Kind.DOT, ".".also { i++ }, start)
                    else -> Token(Kind.OP, operator(), start)
                }
                out.add(token)
            }
        }

        private fun skipSpace() {
            while (i < source.length && source[i].isWhitespace()) i++
        }

        /**
         * Takes at most one decimal mark, and only when a digit follows it: "1.2.3" gives "1.2",
         * then DOT, then "3". With a ';' somewhere in the source, "1,5" gives "1.5"; without one
         * it gives NUMBER "1", SEPARATOR, NUMBER "5".
         */
        private fun number(): String = buildString {
            var decimal = false
            while (i < source.length) {
                val c = source[i]
                val next = source.getOrNull(i + 1)
                when {
                    c.isDigit() -> append(c).also { i++ }
                    !decimal && next != null && next.isDigit() && (c == '.' || (c == ',' && semicolons)) -> {
                        append('.')
                        decimal = true
                        i++
                    }
                    else -> return@buildString
                }
            }
        }

        private fun quoted(): String {
            val open = source[i]
            // A curly opener can be closed by any quote of its family, so “x" ends the string, but
            // a straight quote only closes on itself; there is no escape, so the text cannot
            // contain its own closer.
            val close = when (open) {
                '‘', '’' -> setOf('’', '\'', '‘')
                '“', '”' -> setOf('”', '"', '“')
                else -> setOf(open)
            }
            i++
            return buildString {
                while (i < source.length && source[i] !in close) append(source[i++])
                if (i >= source.length) throw FormulaSyntaxException(localized("Aspas sem fechar", "Unclosed quotes"))
                i++
            }
        }

        private fun name(): String {
            val start = i
            while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
            return source.substring(start, i)
        }

        private fun operator(): String {
            // substring clamps at the end of the source, so a lone last character yields a
            // one-character string that matches none of the pairs.
            val two = source.substring(i, minOf(i + 2, source.length))
            if (two == "<>" || two == "!=" || two == "<=" || two == ">=") {
                i += 2
                return if (two == "!=") "<>" else two
            }
            val c = source[i]
            // A lone '!' fails here, because only the "!=" pair above accepts it.
            if (c !in "+-*/^%&=<>×÷−") {
                throw FormulaSyntaxException(localized("Caractere inesperado: $c", "Unexpected character: $c"))
            }
            i++
            return when (c) {
                '×' -> "*"
                '÷' -> "/"
                '−' -> "-"
                else -> c.toString()
            }
        }
    }

    private class Parser(private val tokens: List<Token>) {
        // The token stream always ends with END, so indexing never runs past the list.
        private var at = 0
        private val current get() = tokens[at]

        fun parseAll(): Expr {
            // An empty or whitespace-only source lexes to END alone.
            if (current.kind == Kind.END) {
                throw FormulaSyntaxException(localized("Fórmula vazia", "Empty formula"))
            }
            val expr = comparison()
            // Catches leftover tokens: "1 2" parses 1, then fails on "2".
            if (current.kind != Kind.END) throw unexpected()
            return expr
        }

        private fun unexpected(): FormulaSyntaxException {
            // A stream that runs out gets a different message from one that holds a wrong token.
            if (current.kind == Kind.END) {
                return FormulaSyntaxException(
                    localized("A fórmula terminou antes do esperado", "The formula ended too early"),
                )
            }
            return FormulaSyntaxException(
                localized("Não esperava “${current.text}” aqui", "Did not expect “${current.text}” here"),
            )
        }

        private fun isOp(vararg ops: String): Boolean = current.kind == Kind.OP && current.text in ops

        private fun comparison(): Expr {
            var left = concat()
            // Left-associative: a=b=c becomes ((a=b)=c).
            while (isOp("=", "<>", "<", "<=", ">", ">=")) {
                val op = tokens[at++].text
                left = Expr.Binary(op, left, concat())
            }
            return left
        }

        private fun concat(): Expr {
            var left = additive()
            // & binds looser than + and -, so 1+2&3 is (1+2)&3.
            while (isOp("&")) {
                at++
                left = Expr.Binary("&", left, additive())
            }
            return left
        }

        private fun additive(): Expr {
            var left = multiplicative()
            while (isOp("+", "-")) {
                val op = tokens[at++].text
                left = Expr.Binary(op, left, multiplicative())
            }
            return left
        }

        private fun multiplicative(): Expr {
            var left = power()
            while (isOp("*", "/")) {
                val op = tokens[at++].text
                left = Expr.Binary(op, left, power())
            }
            return left
        }

        // Right-associative: 2^3^2 == 2^9.
        private fun power(): Expr {
            // The base goes through unary, so -2^2 parses as (-2)^2 and gives 4; the exponent goes
            // through power, which also starts with unary, so 2^-1 is accepted.
            val base = unary()
            if (isOp("^")) {
                at++
                return Expr.Binary("^", base, power())
            }
            return base
        }

        private fun unary(): Expr {
            if (isOp("-", "+")) {
                // Signs nest by recursion: --3 becomes Unary('-', Unary('-', 3)).
                val sign = tokens[at++].text[0]
                return Expr.Unary(sign, unary())
            }
            return postfix()
        }

        private fun postfix(): Expr {
            var expr = primary()
            // Percent can repeat: 50%% becomes Percent(Percent(50)).
            while (isOp("%")) {
                at++
                expr = Expr.Percent(expr)
            }
            return expr
        }

        private fun primary(): Expr {
            val tok = current
            return when (tok.kind) {
                Kind.NUMBER -> {
                    at++
                    Expr.Literal(Value.Num(Decimal.parse(tok.text) ?: throw unexpected()))
                }

                Kind.STRING -> {
                    at++
                    if (current.kind == Kind.DOT) {
                        at++
                        val column = current
                        if (column.kind != Kind.NAME) throw unexpected()
                        at++
                        Expr.Ref(tok.text, column.text)
                    } else {
                        Expr.Literal(Value.Text(tok.text))
                    }
                }

                Kind.NAME -> {
                    at++
                    when (current.kind) {
                        Kind.OPEN -> call(tok.text)
                        Kind.DOT -> {
                            at++
                            val column = current
                            if (column.kind != Kind.NAME) throw unexpected()
                            at++
                            Expr.Ref(tok.text, column.text)
                        }

                        else -> Expr.Ref(null, tok.text)
                    }
                }

                Kind.OPEN -> {
                    at++
                    val inner = comparison()
                    // A missing ')' fails here, including at END.
                    if (current.kind != Kind.CLOSE) throw unexpected()
                    at++
                    inner
                }

                else -> throw unexpected()
            }
        }

        private fun call(name: String): Expr {
            // Skips the OPEN token that primary left as current.
            at++
            val args = ArrayList<Expr>()
            if (current.kind == Kind.CLOSE) {
                at++
                return Expr.Call(name, args)
            }
            while (true) {
                // Each argument is a full comparison, so nested calls and operators are allowed; a
                // trailing separator, as in f(1;), fails when comparison meets the CLOSE.
                args.add(comparison())
                when (current.kind) {
                    Kind.SEPARATOR -> at++
                    Kind.CLOSE -> {
                        at++
                        return Expr.Call(name, args)
                    }

                    else -> throw unexpected()
                }
            }
        }
    }
}
