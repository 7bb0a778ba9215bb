package com.dralevo.aparte.core.secrets.vault

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DataVaultTest {
    @Test
    fun `a file sealed under the vault key opens with the PIN and not with a wrong one`() {
        val dir = createTempDirectory("vault").toFile()
        val keys = FolderDeviceKeys(File(dir, "keys"))
        val plain = "meeting notes".encodeToByteArray()

        val vault = DataVault(dir, keys)
        val dek = vault.open()
        val sealed = SealedFiles(dek).seal(plain)
        vault.enablePin(dek, "4821", PinCost.TEST)

        val reopened = DataVault(dir, keys)
        assertTrue(reopened.locked())
        assertFailsWith<VaultException.Locked> { reopened.open() }
        assertContentEquals(plain, SealedFiles(reopened.unlockPin("4821")).open(sealed))
        assertFailsWith<DataVault.WrongKeyException> { reopened.unlockPin("4822") }
        assertFailsWith<SealedFileException> { SealedFiles(reopened.key()).open(sealed) }
        dir.deleteRecursively()
    }
}
