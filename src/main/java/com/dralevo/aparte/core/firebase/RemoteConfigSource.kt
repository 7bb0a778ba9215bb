/*
 * Fetches feature-flag values as a string map by POSTing this installation's identity and custom
 * signals to the Remote Config REST fetch endpoint. Each fetch reads the installation id and token
 * first, builds the JSON body, posts it with the API key as a query parameter, then decodes the
 * reply's entries. A non-success status raises FirebaseException with the status code and up to
 * 200 characters of the reply.
 */
package com.dralevo.aparte.core.firebase

import com.dralevo.aparte.core.flags.FlagSource
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A [FlagSource] over Remote Config REST: `projects/{p}/namespaces/firebase:fetch`. */
  class RemoteConfigSource internal constructor(
      private val config: FirebaseConfig,
      private val installations: FirebaseInstallations,
      private val http: HttpClient,
      private val appVersion: String,
      private val platform: String,
      private val channel: String = "",
      private val language: () -> String = { "" },
  ) : FlagSource {
      override suspend fun fetch(): Map<String, String> {
          // The id and token are read again on every fetch rather than cached here.
          val iid = installations.current()
          val body = buildJsonObject {
              put("sdk_version", "w:0.6.4")
              put("app_instance_id", iid.fid)
              put("app_instance_id_token", iid.token)
              put("app_id", config.appId)
              // The language lambda is evaluated on each fetch; language_code is sent only when it
              // returns non-blank text.
              language().takeIf(String::isNotBlank)?.let { put("language_code", it) }
              putJsonObject("custom_signals") {
                  put(APP_VERSION, appVersion)
                  put(PLATFORM, platform)
                  // App version and platform are always sent, even when blank; channel defaults to
                  // "" and is then left out.
                  if (channel.isNotBlank()) put(CHANNEL, channel)
              }
          }
          val response = http.preparePost("$BASE/projects/${config.projectId}/namespaces/firebase:fetch") {
              parameter("key", config.apiKey)
              setBody(
                  TextContent(body.toString(), ContentType.Application.Json),
              )
          }.execute()
          // The body is read before the status check so that a failure message can include it.
          val text = response.bodyAsText()
          if (!response.status.isSuccess()) {
              throw FirebaseException(
                  "remote config fetch failed: ${response.status.value} ${text.take(200)}",
                  response.status.value,
              )
          }
          // A reply without "entries" decodes to an empty map through the default; state is parsed
          // but not returned.
          return Firebase.json.decodeFromString<Fetched>(text).entries
      }

      @Serializable
      private data class Fetched(
          val entries: Map<String, String> = emptyMap(),
          val state: String? = null,
      )

      companion object {
          const val BASE = "https://firebaseremoteconfig.googleapis.com/v1"
          /** Custom-signal keys. */
          const val APP_VERSION = "app_version"
          const val PLATFORM = "platform"
          const val CHANNEL = "channel"
      }
  }
