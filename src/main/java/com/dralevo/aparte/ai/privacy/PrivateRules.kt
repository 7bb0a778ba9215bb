/*
 * The regex rules behind PrivateData and EgressGuard. The user's own terms come first, then each
 * Rule in order over one Source; a hit that overlaps an earlier one is dropped, and a value the
 * user allowed is never reported.
 */
package com.dralevo.aparte.ai.privacy

/**
 * The order of RULES sets precedence: findings already kept beat later overlapping ones, so a span
 * taken by BOLETO, CNPJ or CPF is not reported again by the card, IP or phone rules further down.
 */
internal object PrivateRules {
	// A match may not begin inside a word or a number.
	private const val EDGE = """(?<![\p{L}\d_])"""
	/**
	 * The matching look-ahead: a match may not stop just before a letter, digit or underscore, so
	 * a custom term "Ana" does not hit inside "Anabela".
	 */
	private const val END = """(?![\p{L}\d_])"""

	/**
	 * A hit that fails its rule's valid check is discarded rather than kept, so the same digits
	 * stay free for later rules, such as CARD or PHONE after a failed CPF checksum.
	 */
	private val RULES: List<Rule> = listOf(
		// A span the user tagged: the markers go with it, and only the inner text is kept.
		Rule(PrivateKind.TAGGED, """\[redacted]([\s\S]*?)\[/redacted]""", Starts.Words(listOf("[redacted]")), group = 1, ignoreCase = true),
		Rule(
			PrivateKind.PRIVATE_KEY,
			"""-----BEGIN [A-Z ]*PRIVATE KEY-----[\s\S]*?-----END [A-Z ]*PRIVATE KEY-----""",
			Starts.Words(listOf("-----BEGIN")),
		),
		// user:password@host in a URL; the whole string is the secret.
		Rule(PrivateKind.CONNECTION_STRING, """[a-z][a-z0-9+.-]*://[^\s:/@]+:[^\s@/]+@\S+""", Starts.Before("://"), ignoreCase = true),
		Rule(PrivateKind.EMAIL, """[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}$END""", Starts.Before("@")),
		Rule(
			PrivateKind.API_KEY,
			"""$EDGE(?:sk-(?:ant-|proj-)?[A-Za-z0-9_-]{20,}|sk_live_[A-Za-z0-9]{16,}|AKIA[0-9A-Z]{16}|AIza[0-9A-Za-z_-]{35}|gh[pousr]_[A-Za-z0-9]{30,}|xox[abpr]-[A-Za-z0-9-]{10,})""",
			Starts.Words(listOf("sk-", "sk_live_", "AKIA", "AIza", "ghp_", "gho_", "ghu_", "ghs_", "ghr_", "xoxa-", "xoxb-", "xoxp-", "xoxr-")),
		),
		Rule(PrivateKind.TOKEN, """${EDGE}eyJ[A-Za-z0-9_-]+\.eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""", Starts.Words(listOf("eyJ"))),
		// A labelled secret: the label picks a key or a token.
		Rule(
			PrivateKind.API_KEY,
			"""$EDGE(api[_ -]?key|apikey|secret|client[_ -]?secret|token|bearer)(?:\s*[:=]\s*|\s+)([A-Za-z0-9._~+/=-]{16,})""",
			Starts.Words(listOf("api", "secret", "client", "token", "bearer")),
			group = 2,
			ignoreCase = true,
			kindOf = { if (it.groupValues[1].lowercase() in setOf("token", "bearer")) PrivateKind.TOKEN else PrivateKind.API_KEY },
		),
		Rule(
			PrivateKind.PASSWORD,
			"""$EDGE(?:senha|password|passwd|pwd|pass)\s*[:=]\s*(\S+)""",
			Starts.Words(listOf("senha", "pass", "pwd")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.SEED_PHRASE,
			"""$EDGE(?:seed phrase|seed|mnemonic|recovery phrase|frase de recupera[çc][ãa]o)\s*:\s*((?:[a-z]+\s+){11,23}[a-z]+)""",
			Starts.Words(listOf("seed", "mnemonic", "recovery", "frase")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.ONE_TIME_CODE,
			"""$EDGE(?:c[óo]digo de verifica[çc][ãa]o|verification code|c[óo]digo|code|otp)\s*[:=]?\s*(\d{4,8})(?!\d)""",
			Starts.Words(listOf("código", "codigo", "verification", "code", "otp")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.CARD_CODE,
			"""$EDGE(?:cvv2?|cvc|c[óo]digo de seguran[çc]a|security code)\s*[:=]?\s*(\d{3,4})(?!\d)""",
			Starts.Words(listOf("cvv", "cvc", "código", "codigo", "security")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.PIX_KEY,
			"""$EDGE(?:chave\s+pix|pix)\s*[:=]\s*(\S+)""",
			Starts.Words(listOf("chave", "pix")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.BIRTH_DATE,
			"""$EDGE(?:nascid[oa] em|data de nascimento|nascimento|born on|date of birth|dob|birthday)\s*:?\s*(\d{1,2}/\d{1,2}/\d{2,4}|\d{4}-\d{2}-\d{2})""",
			Starts.Words(listOf("nascid", "data", "nascimento", "born", "date", "dob", "birthday")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.BANK_ACCOUNT,
			"""$EDGE(?:conta corrente|conta|c/c|account number|account|acct)\s*(?:n[º°o.]*)?\s*:?\s*(\d[\d.-]{3,15}[\dxX])(?![\d])""",
			Starts.Words(listOf("conta", "c/c", "account", "acct")),
			group = 1,
			ignoreCase = true,
		),
		Rule(
			PrivateKind.DOCUMENT,
			"""$EDGE(?:rg|passaporte|passport|identidade|cnh|ssn)\s*(?:n[º°o.]*)?\s*:?\s*([A-Z0-9][A-Z0-9.-]{4,14}[A-Z0-9])$END""",
			Starts.Words(listOf("rg", "passaporte", "passport", "identidade", "cnh", "ssn")),
			group = 1,
			ignoreCase = true,
			valid = { it.any(Char::isDigit) },
		),
		Rule(
			PrivateKind.ADDRESS,
			"""$EDGE(?:rua|avenida|av\.|alameda|travessa|rodovia|estrada|pra[çc]a)\s+[^,\n\d]{2,60},?\s*(?:n[º°o.]*\s*)?\d{1,5}$END""",
			Starts.Words(listOf("rua", "avenida", "av.", "alameda", "travessa", "rodovia", "estrada", "praça", "praca")),
			ignoreCase = true,
		),
		Rule(
			PrivateKind.BOLETO,
			"""\d{5}\.?\d{5}\s?\d{5}\.?\d{6}\s?\d{5}\.?\d{6}\s?\d\s?\d{14}(?!\d)""",
			Starts.Digits(),
		),
		Rule(PrivateKind.CNPJ, """\d{2}\.?\d{3}\.?\d{3}/?\d{4}-?\d{2}(?!\d)""", Starts.Digits(), valid = ::cnpj),
		Rule(PrivateKind.CPF, """\d{3}\.?\d{3}\.?\d{3}-?\d{2}(?!\d)""", Starts.Digits(), valid = ::cpf),
		Rule(PrivateKind.CARD, """(?:\d{4}[ -]?){3}\d{1,7}(?!\d)|\d{4}[ -]?\d{6}[ -]?\d{5}(?!\d)""", Starts.Digits(), valid = ::luhn),
		Rule(
			PrivateKind.IBAN,
			"""[A-Z]{2}\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?$END""",
			Starts.At { text, i ->
				i + 3 < text.length && text[i] in 'A'..'Z' && text[i + 1] in 'A'..'Z' &&
					text[i + 2].isDigit() && text[i + 3].isDigit() && (i == 0 || !text[i - 1].isLetterOrDigit())
			},
			valid = ::iban,
		),
		Rule(
			PrivateKind.CRYPTO_WALLET,
			"""$EDGE(?:0x[a-fA-F0-9]{40}|bc1[a-z0-9]{25,59})$END""",
			Starts.Words(listOf("0x", "bc1")),
		),
		Rule(
			PrivateKind.COORDINATES,
			"""-?\d{1,2}\.\d{4,},\s*-?\d{1,3}\.\d{4,}(?!\d)""",
			Starts.Digits(also = "-"),
			valid = ::coordinates,
		),
		Rule(PrivateKind.IP_ADDRESS, """(?:\d{1,3}\.){3}\d{1,3}(?![\d.])""", Starts.Digits(), valid = ::ip),
		Rule(PrivateKind.POSTAL_CODE, """\d{5}-\d{3}(?!\d)""", Starts.Digits()),
		Rule(
			PrivateKind.PHONE,
			"""(?:\+\d{1,3}[\s.-]?)?(?:\(\d{2,3}\)|\d{2,3})[\s.-]?\d{3,5}[\s.-]?\d{4}(?!\d)""",
			Starts.Digits(also = "+("),
			valid = { it.count(Char::isDigit) in 10..13 },
		),
		Rule(PrivateKind.LICENSE_PLATE, """(?<![A-Z])[A-Z]{3}-?\d[A-Z0-9]\d{2}$END""", Starts.Runs({ it in 'A'..'Z' }, 3)),
	)

	/** Every finding in [text]: the [custom] terms first, then each rule; values in [allowed] are left out. */
	fun scan(text: String, custom: List<String> = emptyList(), allowed: List<String> = emptyList()): List<Finding> {
		// Empty text gives no findings without building a Source.
		if (text.isEmpty()) return emptyList()
		val source = Source(text)
		// Allowed values are trimmed and lowercased here and each finding's value is normalised
		// the same way below, so "Ana " allows "ana".
		val allow = allowed.map { it.trim().lowercase() }.toSet()
		// Longer terms first, so "Ana Souza" wins over "Ana".
		val terms = custom.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sortedByDescending { it.length }
			.map { Rule(PrivateKind.CUSTOM, EDGE + Regex.escape(it) + END, Starts.Words(listOf(it)), ignoreCase = true) }
		// Custom terms are folded in before RULES, so a user's own term wins any overlap with a
		// built-in rule, and a longer term wins over a shorter one it contains.
		return (terms + RULES).fold(emptyList()) { kept, rule ->
			PrivateData.merge(kept, rule.search.all(source).mapNotNull { finding(rule, it) }.filter { it.value.trim().lowercase() !in allow })
		}
	}

	/** How many findings there are of each kind. */
	fun counts(findings: List<Finding>): Map<PrivateKind, Int> = findings.groupingBy { it.kind }.eachCount()

	// The value is the rule's group; a tagged span is replaced with its markers.
	private fun finding(rule: Rule, match: MatchResult): Finding? {
		// A group that took no part in the match yields no finding.
		val group = match.groups[rule.group] ?: return null
		// Blank values are dropped, as are values the rule's check rejects, for example a DOCUMENT
		// value made only of letters.
		if (group.value.isBlank() || !rule.valid(group.value)) return null
		// The labelled-secret rule chooses per match, so "bearer ..." becomes TOKEN while "api key
		// ..." stays API_KEY.
		val kind = rule.kindOf?.invoke(match) ?: rule.kind
		// For tagged text the whole match, markers included, is replaced; elsewhere only the group
		// is, so in "password: abc123" the label stays and only "abc123" is masked.
		val replace = if (kind == PrivateKind.TAGGED) match.range else group.span
		// Both spans are stored with exclusive ends, hence last + 1.
		return Finding(match.range.first, match.range.last + 1, kind, group.value, replace.first, replace.last + 1)
	}

	/**
	 * Only ASCII digits are kept, as numbers, so separators like dots, dashes and spaces do not
	 * count.
	 */
	private fun digits(value: String) = value.filter { it in '0'..'9' }.map { it - '0' }

	/**
	 * A Luhn check over 13 to 19 digits; a run of one repeated digit is rejected even when it sums
	 * correctly.
	 */
	private fun luhn(value: String): Boolean {
		val d = digits(value)
		if (d.size !in 13..19 || d.distinct().size == 1) return false
		// Every second digit from the right is doubled, less 9 above 9; for 4111 1111 1111 1111
		// the doubled places give 7×2 + 8 = 22 and the rest give 8, so 30 passes.
		val sum = d.reversed().mapIndexed { i, n -> if (i % 2 == 1) (n * 2).let { if (it > 9) it - 9 else it } else n }.sum()
		return sum % 10 == 0
	}

	/**
	 * The two CPF check digits: check(n) weights the first n digits from n+1 down to 2.
	 */
	private fun cpf(value: String): Boolean {
		val d = digits(value)
		if (d.size != 11 || d.distinct().size == 1) return false
		// The weighted sum times 10 mod 11, with 10 read as 0; a sum of 100 gives 1000 % 11 = 10,
		// so the digit must be 0.
		fun check(n: Int) = ((0 until n).sumOf { d[it] * (n + 1 - it) } * 10 % 11).let { if (it == 10) 0 else it }
		return check(9) == d[9] && check(10) == d[10]
	}

	/**
	 * The two CNPJ check digits over 12 and then 13 digits, with weights that restart at 9 after
	 * reaching 2.
	 */
	private fun cnpj(value: String): Boolean {
		val d = digits(value)
		if (d.size != 14 || d.distinct().size == 1) return false
		fun check(n: Int): Int {
			val weights = (if (n == 12) listOf(5, 4, 3, 2) else listOf(6, 5, 4, 3, 2)) + listOf(9, 8, 7, 6, 5, 4, 3, 2)
			val rest = (0 until n).sumOf { d[it] * weights[it] } % 11
			// A remainder of 0 or 1 gives check digit 0; otherwise it is 11 minus it, so a
			// remainder of 7 needs a 4.
			return if (rest < 2) 0 else 11 - rest
		}
		return check(12) == d[12] && check(13) == d[13]
	}

	/**
	 * The IBAN mod-97 check: the first four characters move to the end and each letter becomes its
	 * two-digit number, A = 10 through Z = 35.
	 */
	private fun iban(value: String): Boolean {
		val compact = value.replace(" ", "")
		if (compact.length !in 15..34) return false
		// For a value starting "GB82", the tail ends in "GB82", which becomes "161182" before the
		// mod is taken.
		val moved = compact.drop(4) + compact.take(4)
		val number = moved.map { if (it.isDigit()) "$it" else "${it - 'A' + 10}" }.joinToString("")
		// The number can run past 60 digits, so it is reduced as a BigInteger; a valid IBAN leaves
		// remainder 1.
		return number.toBigInteger().mod(97.toBigInteger()).toInt() == 1
	}

	private fun ip(value: String) = value.split('.').all { it.toInt() <= 255 && (it.length == 1 || it[0] != '0') }

	/**
	 * The regex allows exactly one comma, so the split yields latitude then longitude; "91.0000,
	 * 10.0000" fails because latitude must lie within ±90 and longitude within ±180.
	 */
	private fun coordinates(value: String): Boolean {
		val (lat, lon) = value.split(',').map { it.trim().toDouble() }
		return lat in -90.0..90.0 && lon in -180.0..180.0
	}
}
