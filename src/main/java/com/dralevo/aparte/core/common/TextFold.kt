package com.dralevo.aparte.core.common

/**
 * Folding for matching: accents and case collapse so a query matches text regardless of them.
 */
object TextFold {
  private val plain = mapOf(
    'á' to 'a',
    'à' to 'a',
    'â' to 'a',
    'ã' to 'a',
    'ä' to 'a',
    'é' to 'e',
    'è' to 'e',
    'ê' to 'e',
    'ë' to 'e',
    'í' to 'i',
    'ì' to 'i',
    'î' to 'i',
    'ï' to 'i',
    'ó' to 'o',
    'ò' to 'o',
    'ô' to 'o',
    'õ' to 'o',
    'ö' to 'o',
    'ú' to 'u',
    'ù' to 'u',
    'û' to 'u',
    'ü' to 'u',
    'ç' to 'c',
    'ñ' to 'n',
  )

  fun fold(text: String): String {
    val out = StringBuilder(text.length)
    // Lowercasing first lets capitals such as 'É' hit the lowercase-only table.
    for (ch in text.lowercase()) out.append(plain[ch] ?: ch)
    return out.toString()
  }

  /** Every word of the query occurring in the text, in any order. */
  fun matches(text: String, query: String): Boolean {
    val wanted = fold(query).split(' ').filter(String::isNotBlank)
    // A blank query matches nothing rather than everything.
    if (wanted.isEmpty()) return false
    val haystack = fold(text)
    // Substring test, so "cafe" matches "Cafés".
    return wanted.all { haystack.contains(it) }
  }
}
