package com.dralevo.aparte.ui.designsystem.markdown

/**
 * Small in-house tokenizer for fenced-code blocks.
 */
object CodeHighlight {

    private class Lang(
        val keywords: Set<String>,
        /** Line-comment prefixes. `#` only starts one at the start of the code or after whitespace. */
        val line: List<String> = emptyList(),
        val block: Pair<String, String>? = null,
        val quotes: String = "\"'",
        val triple: Boolean = false,
        val ignoreCase: Boolean = false,
        /** Highlight `word:` as a [TokenKind.KEY] (JSON/YAML keys). */
        val keys: Boolean = false,
        /** Characters that may appear INSIDE an identifier, beyond letters and digits. */
        val wordChars: String = "_$",
    )

    private fun words(text: String): Set<String> = text.split(' ', '\n').filter { it.isNotEmpty() }.toSet()

    private val C_COMMENTS = listOf("//")
    private val C_BLOCK = "/*" to "*/"

    private val KOTLIN = Lang(
        keywords = words(
            "package import class interface object fun val var if else when for while do return " +
                "break continue throw try catch finally in is as null true false this super override " +
                "private public internal protected open abstract sealed data enum companion suspend " +
                "inline const lateinit by init typealias where value",
        ),
        line = C_COMMENTS, block = C_BLOCK, triple = true,
    )

    private val JAVA = Lang(
        keywords = words(
            "abstract assert boolean break byte case catch char class const continue default do " +
                "double else enum extends final finally float for if implements import instanceof " +
                "int interface long native new null package private protected public return short " +
                "static super switch synchronized this throw throws transient try void volatile while " +
                "true false var record yield",
        ),
        line = C_COMMENTS, block = C_BLOCK,
    )

    private val SWIFT = Lang(
        keywords = words(
            "associatedtype class deinit enum extension func import init inout let operator private " +
                "protocol public internal fileprivate static struct subscript typealias var break case " +
                "continue default defer do else fallthrough for guard if in repeat return switch where " +
                "while as catch false is nil rethrows super self Self throw throws true try async await " +
                "some any final override mutating lazy weak",
        ),
        line = C_COMMENTS, block = C_BLOCK, triple = true,
    )

    private val PYTHON = Lang(
        keywords = words(
            "False None True and as assert async await break class continue def del elif else except " +
                "finally for from global if import in is lambda nonlocal not or pass raise return try " +
                "while with yield self match case",
        ),
        line = listOf("#"), triple = true,
    )

    private val JAVASCRIPT = Lang(
        keywords = words(
            "break case catch class const continue debugger default delete do else export extends " +
                "finally for function if import in instanceof let new return super switch this throw " +
                "try typeof var void while with yield async await of null undefined true false " +
                "interface type enum implements private public protected readonly as from",
        ),
        line = C_COMMENTS, block = C_BLOCK, quotes = "\"'`",
    )

    private val SQL = Lang(
        keywords = words(
            "select from where and or not insert into values update set delete create table alter " +
                "drop index view join inner left right outer full on as group by order having limit " +
                "offset distinct union all null is in like between case when then else end primary " +
                "key foreign references default exists asc desc count sum avg min max with returning " +
                "begin commit rollback true false",
        ),
        line = listOf("--"), block = C_BLOCK, ignoreCase = true,
    )

    private val SHELL = Lang(
        keywords = words(
            "if then else elif fi for while until do done case esac function return in export " +
                "local readonly exit set unset source alias cd echo sudo",
        ),
        line = listOf("#"),
    )

    private val JSON = Lang(
        keywords = words("true false null"),
        quotes = "\"", keys = true,
    )

    private val YAML = Lang(
        keywords = words("true false null yes no on off"),
        line = listOf("#"), keys = true, wordChars = "_-.",
    )

    private val LANGUAGES = mapOf(
        "kotlin" to KOTLIN, "kt" to KOTLIN, "kts" to KOTLIN,
        "java" to JAVA,
        "swift" to SWIFT,
        "python" to PYTHON, "py" to PYTHON,
        "javascript" to JAVASCRIPT, "js" to JAVASCRIPT, "jsx" to JAVASCRIPT,
        "typescript" to JAVASCRIPT, "ts" to JAVASCRIPT, "tsx" to JAVASCRIPT,
        "sql" to SQL,
        "shell" to SHELL, "sh" to SHELL, "bash" to SHELL, "zsh" to SHELL, "console" to SHELL,
        "json" to JSON,
        "yaml" to YAML, "yml" to YAML,
    )

    fun supports(language: String?): Boolean = language?.lowercase() in LANGUAGES

    /** Tokenize [code]; empty when [language] is unknown. */
    fun tokens(code: String, language: String?): List<CodeToken> {
        // Lookup is lowercased, as in supports, so `Kotlin` and `KT` both match.
        val lang = LANGUAGES[language?.lowercase()] ?: return emptyList()
        val out = mutableListOf<CodeToken>()
        var i = 0

        while (i < code.length) {
            val c = code[i]
            val before = code.getOrNull(i - 1)

            fun commentAt(): String? = lang.line.firstOrNull {
                // `#` counts only at the start or after whitespace, so a `#` glued to a preceding
                // character, as in shell `$#`, stays code.
                code.startsWith(it, i) && (it != "#" || before == null || before.isWhitespace())
            }

            when {
                lang.block != null && code.startsWith(lang.block.first, i) -> {
                    val end = code.indexOf(lang.block.second, i + lang.block.first.length)
                        .let { if (it < 0) code.length else it + lang.block.second.length }
                    out += CodeToken(TokenKind.COMMENT, i, end)
                    i = end
                }

                commentAt() != null -> {
                    val end = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                    out += CodeToken(TokenKind.COMMENT, i, end)
                    i = end
                }

                // Checked before single quotes, otherwise a triple quote would read as an empty
                // string followed by a new one.
                lang.triple && code.startsWith("\"\"\"", i) -> {
                    // Searching from i + 3 keeps the opener from closing itself; an unterminated
                    // triple string runs to the end of the code.
                    val end = code.indexOf("\"\"\"", i + 3).let { if (it < 0) code.length else it + 3 }
                    out += CodeToken(TokenKind.STRING, i, end)
                    i = end
                }

                c in lang.quotes -> {
                    val end = string(code, i, c)
                    // In JSON and YAML a quoted string followed by a colon is highlighted as a
                    // key.
                    out += CodeToken(if (lang.keys && key(code, end)) TokenKind.KEY else TokenKind.STRING, i, end)
                    i = end
                }

                c.isDigit() && (before == null || !word(before, lang)) -> {
                    var end = i
                    // Letters, underscores and dots stay in the number, so 0x1F, 1_000, 3.14 and
                    // 1e10 are single tokens, while 1e-5 splits at the minus.
                    while (end < code.length && (code[end].isLetterOrDigit() || code[end] == '_' || code[end] == '.')) end++
                    out += CodeToken(TokenKind.NUMBER, i, end)
                    i = end
                }

                word(c, lang) && !c.isDigit() -> {
                    var end = i
                    while (end < code.length && word(code[end], lang)) end++
                    val text = code.substring(i, end)
                    // With ignoreCase the word is lowercased to match the lowercase SQL list, so
                    // SELECT and select both hit.
                    val keyword = (if (lang.ignoreCase) text.lowercase() else text)
                        .let { it in lang.keywords }
                    when {
                        // Of the languages here, only YAML has both keys and line comments, so
                        // only YAML gets bare-word keys; JSON keys are quoted.
                        lang.keys && lang.line.isNotEmpty() && key(code, end) && lineStart(code, i) ->
                            out += CodeToken(TokenKind.KEY, i, end)
                        // Words that are neither keys nor keywords get no token and show as plain
                        // text.
                        keyword -> out += CodeToken(TokenKind.KEYWORD, i, end)
                    }
                    i = end
                }

                else -> i++
            }
        }
        return out
    }

    private fun word(c: Char, lang: Lang) = c.isLetterOrDigit() || c in lang.wordChars

    /** End index of a quoted literal starting at [from]; an unterminated one runs to end of line. */
    private fun string(code: String, from: Int, quote: Char): Int {
        var i = from + 1
        while (i < code.length) {
            val c = code[i]
            when {
                // Skipping two chars keeps an escaped quote from closing the literal; a trailing
                // backslash can push i past the end, which ends the loop.
                c == '\\' -> i += 2                          // escapes swallow the quote mark
                c == quote -> return i + 1
                // An unterminated literal stops before the newline, so the next line is tokenized
                // normally.
                c == '\n' && quote != '`' -> return i        // JS template strings may span lines
                else -> i++
            }
        }
        return code.length
    }

    /** `"name"` IS a key once the next non-space char is `:`. */
    private fun key(code: String, end: Int): Boolean {
        var i = end
        // Only spaces and tabs are skipped, so a colon on the next line does not make a key.
        while (i < code.length && (code[i] == ' ' || code[i] == '\t')) i++
        return code.getOrNull(i) == ':'
    }

    /** Only a fresh line (or a YAML list dash) makes a word key-shaped. */
    private fun lineStart(code: String, at: Int): Boolean {
        // For at = 0, lastIndexOf returns -1, so the line starts at 0.
        val from = code.lastIndexOf('\n', at - 1) + 1
        val before = code.substring(from, at).trim()
        // Allows `key:` and `- key:`, but not `- - key:` or `a key:`.
        return before.isEmpty() || before == "-"
    }
}
