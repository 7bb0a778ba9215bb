package com.dralevo.aparte.app.desktop.fake

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.flags.FeatureFlag

import java.io.File
import java.util.Locale

/**
 * `-Daparte.fake` runs the app against the fake dataset, on its own data folder.
 */
object FakeMode {
    const val PROPERTY: String = "aparte.fake"

    const val KEYS_FOLDER: String = "fake-keys"
    const val SECRETS_FOLDER: String = "fake-secrets"

    /** The environment variable holding the Anthropic key for fake mode. */
    const val AI_KEY_ENV: String = "APARTE_FAKE_ANTHROPIC_KEY"
    const val CONNECTION_REF: String = "fake-anthropic"

    /** Feature flags for fake mode: calendar off. */
    val FLAGS: Map<String, String> = mapOf(FeatureFlag.CALENDAR.key to "false")

    val WINDOW: DpSize = DpSize(1440.dp, 900.dp)

    /**
     * Keys in overrides replace the same keys in FLAGS, so callers can turn the calendar back on.
     */
    fun flags(overrides: Map<String, String>): Map<String, String> = FLAGS + overrides

    /** en uses US, every other language pt-BR. */
    fun locale(language: AppLanguage): Locale =
        if (language == AppLanguage.EN) Locale.US else Locale.forLanguageTag("pt-BR")

    fun language(value: String?): AppLanguage? =
        when (value?.trim()?.lowercase(Locale.ROOT)) {
            // A missing or blank value gives null; any other unrecognized value fails at start
            // instead of guessing.
            null, "" -> null
            "pt", "pt-br" -> AppLanguage.PT_BR
            "en" -> AppLanguage.EN
            else -> throw IllegalArgumentException("aparte.fake must be pt or en, not $value")
        }

    /**
     * The fake data needs its own folder, never the real one; the models stay in the real data
     * folder.
     */
    fun directories(
        dataProperty: String? = System.getProperty("aparte.data.dir"),
        home: String = System.getProperty("user.home"),
    ): AppDirectories {
        // A missing or blank property stops startup with IllegalStateException rather than picking
        // a folder.
        check(!dataProperty.isNullOrBlank()) { "the fake data needs its own folder in -Daparte.data.dir" }
        val real = AppDirectories.default(home)
        val data = File(dataProperty)
        // Comparing canonical paths also catches a relative path, "..", or a symlink that resolves
        // to the real folder.
        check(data.canonicalFile != real.canonicalFile) {
            "the fake data can't use the real data folder ${real.path}"
        }
        // Only the data folder is swapped; models come from the real one.
        return AppDirectories(data = data, models = AppDirectories(real).models)
    }

    /**
     * A secret store in the fake data folder, preloaded with the key from [AI_KEY_ENV] when it is
     * set and not blank.
     */
    fun secrets(
        directories: AppDirectories,
        env: Map<String, String> = System.getenv(),
    ): FakeSecretStore =
        FakeSecretStore(
            dir = File(directories.data, SECRETS_FOLDER),
            overrides =
                env[AI_KEY_ENV]
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mapOf(CONNECTION_REF to it) }
                    ?: emptyMap(),
        )
}
