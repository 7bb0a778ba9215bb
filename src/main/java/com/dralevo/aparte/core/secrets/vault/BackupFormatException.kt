package com.dralevo.aparte.core.secrets.vault

/**
 * The file is not an Aparte backup, or an entry name in it is hostile (Zip Slip).
 */
class BackupFormatException(message: String) : RuntimeException(message)
