package com.dralevo.aparte.core.secrets.vault

/** Why a locked vault could not open. */
public sealed class VaultException(message: String) : RuntimeException(message) {
    /** The key of this data folder is not in the Keychain. */
    public class MissingDeviceKey : VaultException(
        "the key of this data folder is not in this Mac's Keychain",
    )

    /** The vault needs the PIN or the password to open. */
    public class Locked : VaultException(
        "the data folder needs the PIN or the password",
    )

    /** The vault file is damaged. */
    public class Damaged(detail: String) : VaultException(
        "the vault file is damaged: $detail",
    )
}
