package com.dralevo.aparte.core.secrets.vault

/**
 * The passphrase does not open a sealed export, or the sealed payload
 * could not be opened.
 */
public class WrongPassphraseException : RuntimeException(
    "the passphrase does not open this backup",
)
