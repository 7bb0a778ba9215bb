package com.dralevo.aparte.ai.skills

/**
 * Lets a sentence through to the routing model only when it looks like a request.
 * Anything that does not start like a question or a command is dropped here.
 *
 * Patterns are matched on the line as it reads, after the speaker's leading filler
 * ("então", "ok agora") is set aside, so "Então, como funciona x?" is as much a
 * question as "como funciona x?" is.
 */
object RouteHeuristic {

  /** Fewer words than this is never a request. */
  const val MIN_WORDS = 3

  /**
   * Words are lowercased and accent-folded before matching, so FILLERS and STARTS must be written
   * in that plain form.
   */
  fun likely(text: String): Boolean {
    val words = words(text)
    // Counted before fillers are dropped and before the question-mark check, so "ok, como?" (two
    // words) is rejected.
    if (words.size < MIN_WORDS) return false
    // A question mark anywhere in the raw text counts, not only at the end.
    if ('?' in text) return true

    // Only leading fillers go; a line made of nothing but fillers ends empty and matches no
    // pattern.
    val line = words.dropWhile { it in FILLERS }
    // Whole-word prefix match: "Então, como funciona x" reads [como, funciona, x] and hits [como],
    // while "comovente" never hits "como".
    return STARTS.any { pattern ->
      line.size >= pattern.size && line.subList(0, pattern.size) == pattern
    }
  }

  // Lead-in filler words, matched word by word, so "ok" alone is a filler
  // but "ok faz isso" is not.
  private val FILLERS = setOf(
    "entao",
    "e",
    "ai",
    "ok",
    "okay",
    "bom",
    "tipo",
    "gente",
    "pessoal",
    "agora",
    "beleza",
    "certo",
    "olha",
    "so",
    "well",
    "alright",
    "hey",
    "now",
    "and",
    "right",
  )

  // Lead-ins that mark a sentence as a question or a request, each split into its words.
  private val STARTS: List<List<String>> =
    listOf(
      "como",
      "qual",
      "quais",
      "quanto",
      "quantos",
      "quantas",
      "quando",
      "onde",
      "por que",
      "porque",
      "o que",
      "quem",
      "resolva",
      "resolve",
      "resolver",
      "implemente",
      "implementa",
      "escreva",
      "escreve",
      "explique",
      "explica",
      "mostre",
      "mostra",
      "calcule",
      "calcula",
      "crie",
      "cria",
      "faca",
      "faz",
      "pode",
      "podes",
      "consegue",
      "voce pode",
      "voce consegue",
      "me diga",
      "me diz",
      "me explica",
      "me mostra",
      "how",
      "what",
      "which",
      "why",
      "when",
      "where",
      "who",
      "can you",
      "could you",
      "would you",
      "solve",
      "implement",
      "write",
      "explain",
      "show",
      "calculate",
      "create",
      "give me",
      "tell me",
    )
      .map { it.split(' ') }

  private val WORD = Regex("[^\\p{L}\\p{N}]+")

  /**
   * A leading separator yields an empty first piece, which the filter removes.
   */
  private fun words(text: String): List<String> = plain(text).split(WORD).filter { it.isNotEmpty() }

  // Lowercased, with accents folded to plain letters, so accented and unaccented
  // spellings read the same.
  private fun plain(text: String): String =
    text
      .lowercase()
      .map { c ->
        when (c) {
          'à',
          'á',
          'â',
          'ã',
          'ä',
          -> 'a'
          'è',
          'é',
          'ê',
          'ë',
          -> 'e'
          'ì',
          'í',
          'î',
          'ï',
          -> 'i'
          'ò',
          'ó',
          'ô',
          'õ',
          'ö',
          -> 'o'
          'ù',
          'ú',
          'û',
          'ü',
          -> 'u'
          'ç' -> 'c'
          else -> c
        }
      }
      .joinToString("")
}
