package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.mac.KeychainDeviceKeys
import com.dralevo.aparte.core.secrets.vault.FolderDeviceKeys
import java.awt.GraphicsEnvironment
import java.io.File

/**
 * The desktop app's startup switches, read from the command line and JVM system properties.
 */
data class LaunchOptions(
    /** `--startup-only`. */
    val startupOnly: Boolean = false,
    /** `--measure`. */
    val measure: Boolean = false,
    /** Development mode (`aparte.dev=true`), never on together with [fake]. */
    val dev: Boolean = false,
    /** Off when `--no-captions` is given. */
    val captions: Boolean = true,
    /** `--prototype`. */
    val prototype: Boolean = false,
    /** The argument following `--snapshots`, if any. */
    val snapshots: String? = null,
    /** `--mark-onboarded`. */
    val markOnboarded: Boolean = false,
    /** `--training-keys`: use the device-local folder key store instead of the Keychain. */
    val trainingKeys: Boolean = false,
    /** `aparte.fake=<lang>`: the offline fake corpus. */
    val fake: AppLanguage? = null,
    /** `aparte.fake.shots=<dir>`: the directory for generated media (fake runs only). */
    val shots: File? = null,
) {
    /** A JVM without a display (`java.awt.headless`): no tray icon is created. */
    val headless: Boolean get() = GraphicsEnvironment.isHeadless()

    /**
     * The keystore for this run. Without a custom data root it is always the Keychain. With one,
     * a fake run uses a `fake-keys` folder under the data root, a [trainingKeys] run a
     * `training-keys` folder, and anything else the Keychain.
     *
     * @param dataProperty The `aparte.data.dir` override, if any.
     */
    fun deviceKeys(
        directories: AppDirectories,
        dataProperty: String? = System.getProperty("aparte.data.dir"),
    ): DeviceKeys =
        when {
            // No custom data root: the machine's Keychain.
            dataProperty.isNullOrBlank() -> KeychainDeviceKeys()
            // Custom data root: folder stores live inside it.
            fake != null -> FolderDeviceKeys(File(directories.data, "fake-keys"))
            // Checked after fake, so a fake run given --training-keys still uses fake-keys.
            // Without a custom data root, trainingKeys has no effect and the Keychain is used.
            trainingKeys -> FolderDeviceKeys(File(directories.data, TRAINING_KEYS_FOLDER))
            else -> KeychainDeviceKeys()
        }

    companion object {
        /** Launch flag for [startupOnly]. */
        const val STARTUP_ONLY = "--startup-only"

        /** Launch flag for [measure]. */
        const val MEASURE = "--measure"

        /** Launch flag that turns [captions] off. */
        const val NO_CAPTIONS = "--no-captions"

        /** Launch flag for [prototype]. */
        const val PROTOTYPE = "--prototype"

        /** Launch flag for [snapshots]; the next argument is its value. */
        const val SNAPSHOTS = "--snapshots"

        /** Launch flag for [markOnboarded]. */
        const val MARK_ONBOARDED = "--mark-onboarded"

        /** Launch flag: use the device-local folder key store instead of the Keychain. */
        const val TRAINING_KEYS = "--training-keys"

        /** Data subdirectory holding the [FolderDeviceKeys] store for [TRAINING_KEYS]. */
        const val TRAINING_KEYS_FOLDER = "training-keys"

        /** The dev gate system property; `"true"` is dev mode. */
        const val DEV_PROPERTY: String = "aparte.dev"

        /**
         * Parse [args] and the launch system properties.
         *
         * @param args The launcher arguments.
         * @param devProperty The `aparte.dev` system property; `"true"` is dev mode.
         * @param fakeProperty The `aparte.fake` system property, resolved by [FakeMode.language].
         * @param shotsProperty The `aparte.fake.shots` system property; absent or blank is off.
         */
        fun parse(
            args: Array<String>,
            devProperty: String? = System.getProperty(DEV_PROPERTY),
            fakeProperty: String? = System.getProperty("aparte.fake"),
            shotsProperty: String? = System.getProperty("aparte.fake.shots"),
        ): LaunchOptions {
            // Resolve the fake language first. Both dev and shots below depend on it, so a fake
            // run turns dev off and is the only case that keeps a shots directory.
            val fake = FakeMode.language(fakeProperty)
            // indexOf returns -1 when the flag is absent and finds only the first occurrence, so a
            // repeated --snapshots takes the value after the first one.
            val snapshotIndex = args.indexOf(SNAPSHOTS)
            // Flags match by exact, case-sensitive equality anywhere in args, so their order does
            // not matter and unrecognised arguments are ignored. Dev mode needs the property to
            // equal "true" exactly, so "TRUE" or "1" leave it off. A --snapshots given last has no
            // following argument, so getOrNull yields null instead of throwing.
            return LaunchOptions(
                startupOnly = STARTUP_ONLY in args,
                measure = MEASURE in args,
                // A fake run is never dev mode.
                dev = devProperty == "true" && fake == null,
                captions = NO_CAPTIONS !in args,
                prototype = PROTOTYPE in args,
                snapshots = if (snapshotIndex >= 0) args.getOrNull(snapshotIndex + 1) else null,
                markOnboarded = MARK_ONBOARDED in args,
                trainingKeys = TRAINING_KEYS in args,
                fake = fake,
                // The shots dir only applies to a fake run.
                shots = shotsProperty?.takeIf { it.isNotBlank() && fake != null }?.let(::File),
            )
        }
    }
}
