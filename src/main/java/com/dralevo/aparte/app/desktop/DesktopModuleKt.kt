package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ConsentedAnalytics
import com.dralevo.aparte.core.analytics.LogAnalyticsSink
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.common.SystemTimeFormat
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.firebase.Firebase
import com.dralevo.aparte.core.firebase.FirebaseConfig
import com.dralevo.aparte.core.firebase.FirebaseInstallations
import com.dralevo.aparte.core.firebase.MeasurementProtocolSink
import com.dralevo.aparte.core.firebase.RemoteConfigSource
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.flags.RemoteFeatureFlags
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.meeting.MeetingExport
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.map
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

fun appModule(directories: AppDirectories, fake: Boolean, dev: Boolean): Module =
    module {
        // One app-lifetime scope shared by the singletons that launch work.
        single { AppScope() }

        // The decline callback looks up ConsentedAnalytics only when it runs, not while the
        // preferences are being built. The last argument is true only when a BetaMode is
        // registered in this container.
        single { AnalyticsPreferences(get(), onDecline = { get<ConsentedAnalytics>().declined(it) },
            getOrNull<BetaMode>() != null) }
        single<FirebaseConfig> { DesktopFirebase.config }
        // Shared HTTP client for the Firebase calls: Analytics, Remote Config, Installations.
        single<HttpClient>(named("firebase-http")) { Firebase.http(audit = get()) }
        single<FirebaseInstallations> { FirebaseInstallations(get(), get(), get(named("firebase-http"))) }

        single<FeatureFlags> {
            DesktopFlags.featureFlags(DesktopFlags.channel()) {
                // A remote source exists only when the config enables flags and fake mode is off;
                // otherwise the source list is empty.
                val remote = get<FirebaseConfig>().takeIf { it.flags && !fake }?.let { config ->
                    RemoteConfigSource(config, get(), get(named("firebase-http")),
                        appVersion = "1.0.2",
                        platform = DesktopAnalytics.platform(System.getProperty("os.name").orEmpty()).id,
                        channel = DesktopFlags.channel().id,
                        languageTag = { Language.current.tag }
                    )
                }
                val sources = listOfNotNull(remote)
                // In fake mode the overrides pass through FakeMode.flags before use.
                val overrides = if (fake) FakeMode.flags(DesktopFlags.overrides()) else DesktopFlags.overrides()
                // Fetched values are passed to Beta.remember only outside fake mode.
                RemoteFeatureFlags(get(), get<AppScope>().scope, sources, overrides,
                    channel = DesktopFlags.channel()
                ) { values -> if (!fake) Beta.remember(values) }
            }
        }

        // Google Analytics (GA4) over the Measurement Protocol, gated by the user's consent.
        // Dev builds also log events locally.
        single<ConsentedAnalytics> {
            val firebase = get<FirebaseConfig>()
            ConsentedAnalytics(get(), get<AppScope>().scope, buildList {
                if (dev) add(LogAnalyticsSink())
                // With NONE no Measurement Protocol sink is added, so outside dev the sink list is
                // empty.
                val delivery = DesktopAnalytics.delivery(firebase.analytics, dev, fake)
                if (delivery != AnalyticsDelivery.NONE) add(MeasurementProtocolSink(
                    firebase, get<AppScope>().scope, get(named("firebase-http")),
                    validate = delivery == AnalyticsDelivery.VALIDATE,
                    debugView = delivery == AnalyticsDelivery.DEBUG,
                    errorSink = { message -> if (dev) println(message) }
                ))
            }) { installId -> DesktopAnalytics.context(installId, dev) }
        }

        // Domain analytics, on the app-lifetime scope.
        single<DomainAnalytics> {
            // Only the session phase and the sync state are passed on, not the whole snapshot or
            // status.
            DomainAnalytics(get<RecordingSession>().snapshot.map { it.phase }, get<ModelInstaller>().state,
                get(), get(), get<AppScope>().scope, get<ConnectionRepository>().observeConnections(),
                get<SyncEngine>().status.map { it.state })
        }

        // Registry of the app's windows.
        single { AppWindows() }

        single<AppDirectories> { directories }
        single<TimeFormat> {
            // Language.current is read once, when this singleton is first created.
            if (fake) SystemTimeFormat(locale = FakeMode.locale(Language.current)) else SystemTimeFormat()
        }
        single<ChatCommands> { ChatCommands() }
        single<MeetingExport> { DesktopExport() }

    }
