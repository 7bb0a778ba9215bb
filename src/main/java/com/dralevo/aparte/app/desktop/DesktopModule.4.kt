package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ConsentedAnalytics
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.firebase.FirebaseConfig
import com.dralevo.aparte.core.firebase.FirebaseInstallations
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.feature.meeting.MeetingExport
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

// Registers the desktop app's singletons; ConsentedAnalytics is also exposed as Analytics.
fun appModule(fake: Boolean, dev: Boolean, directories: AppDirectories): Module =
    module {
        single { AppScope() }
        single<AnalyticsPreferences> {
            // Resolves to the directories registered below; Koin creates singles on first use, so
            // declaration order doesn't matter.
            FileAnalyticsPreferences(File(get<AppDirectories>().config, "analytics.json"))
        }
        single<FirebaseConfig> {
            // With no config loaded, the fields stay null and dependents still resolve.
            loadFirebaseConfig()
                ?: FirebaseConfig(projectId = null, ga4ApiSecret = null, sourceProjectId = null)
        }
        // Installations, flags and the Firebase sink share this client and must request it by this
        // qualifier, since no unqualified HttpClient is registered here.
        single<HttpClient>(named("firebase-http")) {
            HttpClient {
                install(ContentNegotiation) {
                    // Unknown keys are ignored, so extra fields in responses don't fail decoding.
                    json(Json { ignoreUnknownKeys = true })
                }
            }
        }
        single<FirebaseInstallations> {
            FirebaseInstallations(
                context = AnalyticsPreferencesInstallationPersistence(get()),
                httpClient = get(named("firebase-http")),
                config = get(),
                keyGenerator = AndroidKeyGenerator,
            )
        }
        single<FeatureFlags> {
            if (fake) FakeFeatureFlags
            else FirebaseFeatureFlags(config = get(), httpClient = get(named("firebase-http")))
        }
        single {
            ConsentedAnalytics(
                preferences = get(),
                firebase = when {
                    // Fake and dev builds keep events in memory; only a build that is neither
                    // sends them to Firebase, and Mixpanel is a no-op outside fake mode.
                    fake -> InMemoryAnalyticsSink()
                    dev -> InMemoryAnalyticsSink()
                    else -> FirebaseAnalyticsSink(
                        clock = Clock.System,
                        config = get(),
                        httpClient = get(named("firebase-http")),
                        installations = get(),
                        user = get(),
                    )
                },
                mixpanel = if (fake) InMemoryAnalyticsSink() else NoopAnalyticsSink,
            )
        }.binds(arrayOf(Analytics::class))
        single { DomainAnalytics(analytics = get()) }
        single { AppWindows(scope = get()) }
        single { directories }
        single<TimeFormat> { if (fake) FakeTimeFormat else SystemTimeFormat }
        single<ChatCommands> {
            AparteChatCommands(
                progress = get(),
                transcript = get(),
                interim = get(),
                session = get(),
            )
        }
        single { MeetingExport(transcript = get(), ai = get()) }
    }
