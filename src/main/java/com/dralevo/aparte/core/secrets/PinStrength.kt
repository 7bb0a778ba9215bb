package com.dralevo.aparte.core.secrets

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

// An estimate of how hard a PIN is to guess.
data class PinStrength(
    // How many guesses it takes to find the PIN.
    val guesses: Double,

    // How many seconds it may take to find the PIN, at `GUESSES_PER_SECOND`.
    val seconds: Double,

    // The rating derived from the number of guesses.
    val level: PinLevel,
) {
    companion object {
        // Minimum PIN length.
        const val MIN = 8

        // Maximum PIN length.
        const val MAX = 200

        // The guessing speed assumed for the time estimate.
        const val GUESSES_PER_SECOND = 1_000.0

        // Only this many characters of a PIN are examined.
        private const val CHECKED =
            100

        // Common PINs and passwords, which are guessed almost at once.
        private val COMMON = setOf(
            "password", "senha", "123456", "12345678", "123456789", "1234567890", "qwerty",
            "qwertyuiop", "abc123", "abcdef", "iloveyou", "admin", "letmein", "welcome", "monkey",
            "dragon", "football", "futebol", "flamengo", "corinthians", "palmeiras", "brasil",
            "aparte", "princesa", "amor", "amoreterno", "mudar123", "senha123", "password1",
            "trustno1", "sunshine", "master", "shadow", "superman", "batman", "michael", "jesus",
            "deus", "familia", "felicidade", "teste",
        )

        // Words that often appear inside PINs.
        private val WORDS = setOf(
            "casa", "amor", "vida", "sol", "lua", "mar", "terra", "agua", "fogo", "gato", "cachorro",
            "flor", "azul", "verde", "preto", "branco", "janeiro", "fevereiro", "marco", "abril",
            "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro",
            "home", "love", "life", "summer", "winter", "spring", "house", "money", "secret",
            "segredo", "maria", "jose", "joao", "ana", "pedro", "paulo", "carlos", "lucas", "julia",
            "rafael", "bruno", "felipe", "gabriel", "monday", "sunday", "domingo", "segunda",
            "brazil", "london", "paris", "sao", "paulo", "rio", "janeiro",
        )

        // Keyboard sequences, read in both directions.
        private val SEQUENCES = listOf(
            "abcdefghijklmnopqrstuvwxyz",
            "0123456789",
            "qwertyuiop",
            "asdfghjkl",
            "zxcvbnm",
            "1qaz2wsx3edc",
        )

        /**
         * Only the first CHECKED characters count, so PINs that differ only after character 100
         * rate the same. MIN and MAX are not applied here.
         */
        fun of(pin: String): PinStrength {
            // Only the first CHECKED characters are examined.
            val pin = pin.take(CHECKED)
            // An empty PIN rates 0 guesses, 0 seconds and VERY_WEAK.
            if (pin.isEmpty()) return PinStrength(0.0, 0.0, PinLevel.VERY_WEAK)
            val guesses = guesses(pin)
            return PinStrength(
                guesses,
                // On the average, half of the guesses are enough.
                guesses / 2 / GUESSES_PER_SECOND,
                level(guesses),
            )
        }

        // The rating by the order of magnitude of the guesses.
        private fun level(guesses: Double): PinLevel {
            // Guesses below 1 count as 1, so the logarithm is never negative. Example: 1e8 guesses
            // give 8 digits, which is WEAK.
            val digits = log10(guesses.coerceAtLeast(1.0))
            return when {
                digits < 6.0 -> PinLevel.VERY_WEAK
                digits < 9.0 -> PinLevel.WEAK
                digits < 12.0 -> PinLevel.FAIR
                digits < 15.0 -> PinLevel.STRONG
                else -> PinLevel.VERY_STRONG
            }
        }

        // The guesses needed: common PINs first, then the product of the segment estimates, capped by
        // a brute-force search over the character classes used.
        private fun guesses(pin: String): Double {
            // Locale.ROOT keeps lowercasing independent of the device locale, so matches against
            // the lowercase lists do not change with it.
            val lower = pin.lowercase(Locale.ROOT)

            // The PIN is checked both as typed and folded, so "5enha" also rates 100.
            if (lower in COMMON || fold(lower) in COMMON) return 100.0

            // Each segment costs what it would cost to guess on its own; the estimates are multiplied.
            val segments = segments(lower)
            // Example: "aaaaaaaa" is one run worth 80, so the product is 80, far under the 26^8
            // brute-force cap.
            val mask = segments.fold(1.0, Double::times)

            // Brute force over the character classes present caps the estimate.
            val brute = brute(pin)

            // Mixed case only doubles the estimate.
            val real = if (pin.any { it.isUpperCase() }) (if (pin.any { it.isLowerCase() }) 2.0 else 1.0) else 1.0

            // The floor of 1 keeps the estimate positive for the logarithm in level.
            return (mask * real).coerceAtMost(brute).coerceAtLeast(1.0)
        }

        // Splits the text into segments and estimates the guesses for each: common PINs, known words,
        // runs of one character, keyboard sequences, years, and otherwise single characters.
        private fun segments(text: String): List<Double> {
            val out = mutableListOf<Double>()
            var i = 0
            while (i < text.length) {
                // The longest known word or common PIN starting here, as typed or folded, from 3 to
                // 12 characters.
                val word = (minOf(text.length, i + 12) downTo i + 3).firstOrNull { j ->
                    text.substring(i, j).let { it in WORDS || it in COMMON || fold(it) in WORDS || fold(it) in COMMON }
                }
                // word is the exclusive end index of the match, so i jumps past the whole word.
                if (word != null) {
                    // A common PIN inside a longer one costs 100; any other known word costs
                    // 5,000.
                    out += if (text.substring(i, word).let { it in COMMON || fold(it) in COMMON }) 100.0 else 5_000.0
                    i = word; continue
                }

                // A run of the same character, three or more long.
                val same = text.drop(i).takeWhile { it == text[i] }.length
                // Example: "aaaa" costs 40.
                if (same >= 3) { out += 10.0 * same; i += same; continue }

                // A sequence from the keyboard.
                val sequence = sequenceLength(text, i)
                // Example: "asdf" costs 80.
                if (sequence >= 3) { out += 20.0 * sequence; i += sequence; continue }

                // A year from 1900 to 2099.
                val year = Regex("^(19|20)\\d{2}").find(text.substring(i))
                // A year always spans exactly four characters.
                if (year != null) { out += 150.0; i += 4; continue }

                // Otherwise, the size of the character's own class.
                out += charset(text[i])
                i++
            }
            return out
        }

        // The length of the longest keyboard sequence beginning here, forwards or backwards.
        private fun sequenceLength(text: String, start: Int): Int {
            var best = 0
            for (line in SEQUENCES) {
                for (seq in listOf(line, line.reversed())) {
                    // The match starts at the first occurrence of the character in the line,
                    // forwards or reversed.
                    val at = seq.indexOf(text[start])
                    if (at < 0) continue
                    var n = 0
                    // Counts characters that follow the line one step at a time, stopping at the
                    // end of the line or of the text.
                    while (start + n < text.length && at + n < seq.length && text[start + n] == seq[at + n]) n++
                    best = maxOf(best, n)
                }
            }
            return best
        }

        /**
         * This runs on lowercased text, so 40 covers letters outside a to z.
         */
        private fun charset(c: Char): Double = when {
            c.isDigit() -> 10.0
            c in 'a'..'z' -> 26.0
            c.isLetter() -> 40.0
            else -> 33.0
        }

        /**
         * The base is the sum of the class sizes present, raised to the length. Example:
         * "abc12345" gives 36^8, about 2.8e12. The floor of 10 keeps the base above 0.
         */
        private fun brute(text: String): Double {
            var size = 0.0
            if (text.any { it.isDigit() }) size += 10
            if (text.any { it in 'a'..'z' }) size += 26
            if (text.any { it in 'A'..'Z' }) size += 26
            if (text.any { it.isLetter() && it !in 'a'..'z' && it !in 'A'..'Z' }) size += 40
            if (text.any { !it.isLetterOrDigit() }) size += 33
            // With at most 100 characters and a base of at most 135, the result stays near 1e213,
            // within Double range.
            return size.coerceAtLeast(10.0).pow(text.length)
        }

        // Undoes common leetspeak substitutions, so "5enha" is treated as "senha".
        private fun fold(text: String): String =
            text.replace('0', 'o').replace('1', 'i').replace('3', 'e').replace('4', 'a')
                .replace('5', 's').replace('@', 'a').replace('$', 's').replace('!', 'i')
    }
}
