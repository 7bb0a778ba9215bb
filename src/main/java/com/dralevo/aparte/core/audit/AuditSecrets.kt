/*
 * Replaces credential and identifying values in headers, query strings, URL paths and request
 * bodies with a mask. Each entry point picks values by context: header names, form or query field
 * names, JSON string field names, or the path segment after an owner segment. A shared key-shape
 * regex then runs over the result. Every masked value goes through mask, which decides how much of
 * the value survives.
 */
package com.dralevo.aparte.core.audit

import java.util.Locale

/** Masks credentials and identifying values in headers, queries, paths and bodies. */
object AuditSecrets {
  const val MASK = "••••"

  private const val TAIL = 4
  private const val MIN_TAIL_SOURCE = 12

  /** Header names (lower case) whose values are always masked. */
  private val headers = setOf(
    "authorization",
    "proxy-authorization",
    "x-api-key",
    "api-key",
    "cookie",
    "set-cookie",
    "x-goog-api-key",
    "x-firebase-appcheck",
    "x-goog-firebase-installations-auth",
    "x-firebase-client",
  )

  private val names = setOf(
    "access_token",
    "refresh_token",
    "id_token",
    "client_secret",
    "code",
    "code_verifier",
    "api_key",
    "apikey",
    "api_secret",
    "password",
    "token",
    "secret",
    "authtoken",
    "refreshtoken",
    "auth_token",
    "fid",
    "assertion",
    "client_id",
    "measurement_id",
    "app_id",
    "appid",
    "firebase_app_id",
    "google_app_id",
    "project_id",
    "projectid",
    "project_number",
    "app_instance_id",
    "installation_id",
    "private_key",
    "private_key_id",
    "subscription_key",
    "access_key",
    "session_token",
    "credential",
    "credentials",
  )

  private val queryNames = setOf(
    "key",
    "sig",
    "signature",
    "x_amz_signature",
    "x_amz_credential",
    "x_goog_signature",
    "x_goog_credential",
  )

  private val pathOwners = setOf("projects", "installations", "apps", "tenants")

  /**
   * Only quoted string values are matched, with backslash escapes allowed inside, so numbers,
   * booleans and nested objects pass through unchanged.
   */
  private val jsonField = Regex(
    """"([A-Za-z_][A-Za-z0-9_]*)"\s*:\s*"([^"\\]*+(?:\\.[^"\\]*+)*+)"""",
  )

  /**
   * A field starts at the start of the text or right after & or ?, and its value runs to the next
   * & or whitespace, so "a=1&token=xyz" yields two matches.
   */
  private val formField = Regex("""(?:^|(?<=[&?]))([A-Za-z_][A-Za-z0-9_-]*)=([^&\s]*)""")

  private val bearer = Regex("""(?i)\b(Bearer|Basic)\s+([A-Za-z0-9._~+/=-]{8,})""")

  private val keys = Regex(
    "\\b(" +
      "sk-(?:ant-)?[A-Za-z0-9_-]{12,}|" +
      "AIza[0-9A-Za-z_-]{20,}|" +
      "ya29\\.[0-9A-Za-z_-]{20,}|" +
      "gh[pousr]_[A-Za-z0-9]{20,}|" +
      "github_pat_[A-Za-z0-9_]{20,}|" +
      "GOCSPX-[A-Za-z0-9_-]{10,}|" +
      "xox[abprs]-[A-Za-z0-9-]{10,}|" +
      "AKIA[0-9A-Z]{16}|" +
      "hf_[A-Za-z0-9]{20,}|" +
      "eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}|" +
      "\\d:\\d{6,}:(?:ios|android|web|macos):[0-9a-f]{6,}|" +
      "G-[A-Z0-9]{6,12}" +
      ")\\b",
  )

  /** Replaces a value with the mask, keeping the last four characters of values of twelve or more. */
  fun mask(value: String): String {
    if (value.isEmpty()) return value
    // Only values of twelve or more characters keep a tail: "abcdefghijkl" becomes the mask plus
    // "ijkl", while an eleven-character value becomes the bare mask.
    val tail = value.takeLast(TAIL).takeIf { value.length >= MIN_TAIL_SOURCE }.orEmpty()
    return if (tail.isEmpty()) MASK else MASK + tail
  }

  fun masked(value: String): Boolean = value.startsWith(MASK)

  /**
   * Names are lower-cased and hyphens become underscores, so "Refresh-Token" matches both the set
   * and the "_token" suffix rule.
   */
  fun secretName(name: String): Boolean {
    val lower = name.lowercase().replace('-', '_')
    return lower in names ||
      lower.endsWith("_token") ||
      lower.endsWith("_secret") ||
      lower.endsWith("password") ||
      lower.endsWith("_api_key") ||
      lower.endsWith("_apikey")
  }

  fun header(name: String, value: String): String =
    if (name.lowercase() in headers || secretName(name) || name.lowercase().endsWith("-key")) {
      // Stripping a case-sensitive "Bearer " or "Basic " prefix keeps the scheme word out of the
      // kept tail, and the scheme is dropped from the output.
      mask(value.removePrefix("Bearer ").removePrefix("Basic "))
    } else {
      text(value)
    }

  fun headers(list: List<Pair<String, String>>): List<Pair<String, String>> =
    list.map { (name, value) -> name to header(name, value) }

  fun query(query: String): String =
    if (query.isEmpty()) query else form(query, query = true)

  fun form(text: String, query: Boolean = false): String =
    formField.replace(text) { match ->
      val name = match.groupValues[1]
      // Query-only names are normalized the same way, so "X-Amz-Signature" is masked in a query
      // but left as is in a form body.
      val secret = secretName(name) || (query && name.lowercase().replace('-', '_') in queryNames)
      if (secret) "$name=${mask(match.groupValues[2])}" else match.value
    }.replace(keys) { mask(it.value) }

  /**
   * Masks the segment that follows a known owner segment (keeping any ":suffix") and known
   * credential shapes in every other segment.
   */
  fun path(path: String): String {
    val parts = path.split('/')
    return parts.mapIndexed { index, part ->
      val owner = parts.getOrNull(index - 1)?.lowercase()
      if (owner in pathOwners && part.isNotEmpty()) {
        val name = part.substringBefore(':')
        mask(name) + part.removePrefix(name)
      } else {
        part.replace(keys) { mask(it.value) }
      }
    }.joinToString("/")
  }

  /** Masks secret JSON string fields, Bearer/Basic credentials and known key shapes in free text. */
  fun text(body: String): String =
    jsonField.replace(body) { match ->
      val name = match.groupValues[1]
      // The rebuilt field drops any whitespace the original had around the colon.
      if (secretName(name)) """"$name":"${mask(match.groupValues[2])}"""" else match.value
    }
      .replace(bearer) { "${it.groupValues[1]} ${mask(it.groupValues[2])}" }
      .replace(keys) { mask(it.value) }

  /**
   * Only form-encoded bodies are parsed as fields, and any other or missing content type is
   * treated as free text.
   */
  fun body(body: String, contentType: String?): String =
    if (contentType?.contains("x-www-form-urlencoded", ignoreCase = true) == true) {
      form(body)
    } else {
      text(body)
    }
}
