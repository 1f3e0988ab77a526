package ua.sybetix.securechat

import android.content.Context
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.storage.EncryptedBlobStore
import ua.sybetix.securechat.storage.ReplayProtector

class PanicManager(context: Context) {
    private val appContext = context.applicationContext

    // Each step is attempted independently so one failed step cannot abort the whole
    // wipe; the remaining steps still run. The result is true only if every step succeeded.
    fun wipe(): Boolean {
        val blobStore = EncryptedBlobStore(appContext)

        // Keep the panic record across the wipe.
        val panicRecord = runCatching { blobStore.get(PinManager.PANIC_RECORD) }.getOrNull()

        // 1. Wipe the local key vault, then delete the store key.
        val vaultWiped = runCatching { LocalKeyVault(appContext).wipe() }.isSuccess
        // This runs even if the vault wipe threw, and both must succeed for keysGone.
        val keyDeleted = runCatching { blobStore.deleteKey() }.isSuccess

        // 2. Clear the preference data, then restore the panic record in the fresh store.
        val prefsCleared = runCatching {
            blobStore.clear()
            // A panic record that could not be read is null, and then nothing is restored.
            if (panicRecord != null) blobStore.put(PinManager.PANIC_RECORD, panicRecord)
        }.isSuccess

        // 3. Destroy the on-disk database.
        val databaseDestroyed = runCatching { SecureDatabase.destroy(appContext) }.isSuccess

        // 4. Clear replay metadata.
        val replayCleared = runCatching { ReplayProtector(appContext).clear() }.isSuccess

        // 5. Delete the identity key.
        val identityDeleted = runCatching { IdentityKeyManager().delete() }.isSuccess

        // 6. Clear the profile preferences.
        val profileCleared = runCatching {
            // commit() returns whether the clear was written, and an exception counts as false.
            appContext.getSharedPreferences("securechat.profile", Context.MODE_PRIVATE)
                .edit().clear().commit()
        }.getOrDefault(false)

        val keysGone = keyDeleted && vaultWiped
        return profileCleared && keysGone && prefsCleared && databaseDestroyed && replayCleared && identityDeleted
    }
}
