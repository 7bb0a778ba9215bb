package com.dralevo.aparte.core.sync

/** Unlocks a sealed cloud with the given passphrase and reports whether it worked. */
suspend fun unlockSealed(sealed: SealedCloudSync, passphrase: String): Boolean {
	// The result of unlock is returned as is, with no retry.
	return sealed.unlock(passphrase)
}
