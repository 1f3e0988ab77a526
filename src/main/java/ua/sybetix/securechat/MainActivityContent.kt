/*
 * Renders the app's root Compose UI from state holders that are passed in, choosing between a lock
 * or setup column and the unlocked screens. Once unlocked, and either registered or in a panic
 * session, it picks one screen: chat for a selected contact, then add-contact, then settings, then
 * home. Pairing actions run their network calls on a fresh single-thread executor and post results
 * back with activity.runOnUiThread, so state writes happen on the main thread. While locked, it
 * offers PIN creation when no PIN exists, and PIN or biometric unlock otherwise. A panic or wipe
 * result stops sync, builds signed revocations and passes them to performPanicWipe.
 */
package ua.sybetix.securechat

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.network.PairApi
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Keeps no state of its own; every field is a callback or a state holder supplied by the caller.
 * Reading a holder's value inside invoke subscribes the composition to it, so any write to these
 * holders redraws the tree. That includes writes from callbacks and from runnables posted to the
 * UI thread.
 */
internal class MainActivityContent(
    private val registration: RegistrationCoordinator,
    private val onContactRename: (Contact, String) -> Unit,
    private val onContactRevoke: (Contact) -> Unit,
    private val activity: MainActivity,
    private val pairingStore: PairingStore,
    private val profile: ProfileStore,
    private val pinManager: PinManager,
    private val backgroundChatSync: BackgroundChatSync,
    private val unlockedState: MutableState<Boolean>,
    private val registeredState: MutableState<Boolean>,
    private val panicSessionState: MutableState<Boolean>,
    private val selectedContactState: MutableState<Contact?>,
    private val contactsState: MutableState<List<Contact>>,
    private val showAddContactState: MutableState<Boolean>,
    private val pairingCodeState: MutableState<String?>,
    private val pairingExpiresAtState: MutableState<Long>,
    private val receivedCodeState: MutableState<String>,
    private val pairingStatusState: MutableState<String>,
    private val hasChatsState: MutableState<Boolean>,
    private val showSettingsState: MutableState<Boolean>,
    private val updateStateState: State<UpdateState>,
    private val focusManager: FocusManager,
    private val registerDeviceAutomatically: (notify: Boolean) -> Unit,
    private val enrollBiometricsIfNeeded: () -> Unit,
    private val performPanicWipe: (PanicRevokeAll?, List<PanicRevocation>, CharArray?) -> Unit,
    private val biometricUnlockReady: Boolean,
    private val statusState: MutableState<String>,
    private val serverAvailabilityState: State<ServerAvailability>,
    private val pinState: MutableState<String>,
    private val registrationInProgressState: MutableState<Boolean>
) {
    // Declared as the invoke operator, so an instance can be called like a composable function, as
    // in content().
    @Composable
    operator fun invoke() {
        // Being unlocked is not enough here: the device must also be registered, or the session
        // must be a panic session. For example, unlocked=true, registered=false, panic=false still
        // shows the lock column, which then shows registration progress at the bottom.
        if (unlockedState.value && (registeredState.value || panicSessionState.value)) {
            val selected = selectedContactState.value
            // Branch order sets priority: a selected contact beats the add-contact flag, which
            // beats the settings flag. If both selected and showAddContact are set, the chat is
            // shown.
            when {
                selected != null -> {
                    // Prefer the fresh copy of the contact from the current list.
                    val contact = contactsState.value.firstOrNull { candidate -> candidate.pairId == selected.pairId } ?: selected
                    // Back clears the selection and rename passes the fresh contact. Revoke clears
                    // the selection after calling onContactRevoke.
                    ChatScreen(
                        contact,
                        registration,
                        { selectedContactState.value = null },
                        { name -> onContactRename(contact, name) },
                        {
                            onContactRevoke(contact)
                            // Clearing the selection makes the when fall through to the next
                            // branch, instead of staying on a chat for a pair that was just
                            // revoked.
                            selectedContactState.value = null
                        }
                    )
                }
                // The add-contact screen is fully hoisted: the code, expiry, typed code and status
                // all live in the shared holders. Each action below writes a progress status at
                // once, before its background work starts.
                showAddContactState.value -> { AddContactScreen(generatedCode = pairingCodeState.value, expiresAt = pairingExpiresAtState.value, receivedCode = receivedCodeState.value, status = pairingStatusState.value, onReceivedCodeChange = { code -> receivedCodeState.value = code }, onGenerateCode = {
                    pairingStatusState.value = "Створюємо код…"
                    Executors.newSingleThreadExecutor().apply { execute {
                        // Each click creates its own single-thread executor. Calling shutdown()
                        // right after execute still lets the queued task run, and then the thread
                        // ends.
                        try {
                            // error() turns a failed session refresh or missing credentials into
                            // an exception, so both reach the single catch below.
                            if (!registration.ensureSession()) error("Не вдалося оновити сесію")
                            val credentials = registration.pairingCredentials() ?: error("Немає даних автентифікації")
                            // The server returns both the code and its expiry. Both are stored so
                            // the screen can show the code and its deadline.
                            val code = PairApi(ServerConfig.httpBase).createCode(credentials.sessionJwt)
                            activity.runOnUiThread {
                                pairingCodeState.value = code.code
                                pairingExpiresAtState.value = code.expiresAt
                                // The five-minute text is fixed here; it is not derived from
                                // expiresAt.
                                pairingStatusState.value = "Код створено. Він діє 5 хвилин."
                            }
                        } catch (exception: Exception) {
                            // Any failure, including the error() calls above, leaves the previous
                            // code and expiry untouched. Only the status changes.
                            Log.e("SecureChat", "Code creation failed", exception)
                            activity.runOnUiThread { pairingStatusState.value = "Не вдалося створити код" }
                        }
                    }; shutdown() }
                }, onClaimCode = { code ->
                    pairingStatusState.value = "Перевіряємо код…"
                    Executors.newSingleThreadExecutor().apply { execute {
                        // Same session and credential checks as code creation, so a stale session
                        // is refreshed before the claim.
                        try {
                            if (!registration.ensureSession()) error("Не вдалося оновити сесію")
                            val credentials = registration.pairingCredentials() ?: error("Немає даних автентифікації")
                            // After a successful claim, the full pair list is fetched again and
                            // merged into the store. Reading contacts() afterwards gives the list
                            // as stored, not just the server response.
                            PairApi(ServerConfig.httpBase).claimCode(credentials.sessionJwt, code)
                            pairingStore.addAll(PairApi(ServerConfig.httpBase).listPairs(credentials.sessionJwt))
                            val contacts = pairingStore.contacts()
                            activity.runOnUiThread {
                                receivedCodeState.value = ""
                                // hasChats and the contact list are updated together. Closing the
                                // add screen then drops the when to the home branch, which shows
                                // the new contact.
                                hasChatsState.value = contacts.isNotEmpty()
                                contactsState.value = contacts
                                pairingStatusState.value = "Співрозмовника додано"
                                showAddContactState.value = false
                            }
                        } catch (exception: Exception) {
                            Log.e("SecureChat", "Code claim failed", exception)
                            // Only an exception message containing "device with itself" gets the
                            // same-device text. Every other failure, network errors included,
                            // shows the invalid-or-used-code message.
                            activity.runOnUiThread { pairingStatusState.value = if (exception.message.orEmpty().contains("device with itself")) "Це той самий пристрій. Використайте інший телефон або окремий емулятор." else "Код недійсний або вже використаний" }
                        }
                    }; shutdown() }
                }, onCancelCode = {
                    val code = pairingCodeState.value
                    if (code != null) {
                        // Runs only when a code is currently shown; with no code, cancel does
                        // nothing at all, not even a status change.
                        pairingStatusState.value = "Скасовуємо код…"
                        Executors.newSingleThreadExecutor().apply { execute {
                            try {
                                // Unlike generate and claim, this path does not call
                                // ensureSession. It uses whatever credentials are current.
                                val credentials = registration.pairingCredentials() ?: error("Немає даних автентифікації")
                                PairApi(ServerConfig.httpBase).cancelCode(credentials.sessionJwt, code)
                                activity.runOnUiThread {
                                    pairingCodeState.value = null
                                    // Resetting expiry to 0L together with the null code clears
                                    // both parts of the shown code.
                                    pairingExpiresAtState.value = 0L
                                    pairingStatusState.value = "Код скасовано"
                                }
                            } catch (exception: Exception) {
                                // Logged at warning level. The code and expiry stay in state, so
                                // the code remains visible after a failed cancel.
                                Log.w("SecureChat", "Code cancellation failed", exception)
                                activity.runOnUiThread { pairingStatusState.value = "Не вдалося скасувати код" }
                            }
                        }; shutdown() }
                    }
                }, onBack = { showAddContactState.value = false }) }
                // A new SecurityLog is built from the application context each time this branch
                // composes. Profile-name publishing is delegated to backgroundChatSync.
                showSettingsState.value -> { SettingsScreen(profile = profile, pinManager = pinManager, securityLog = SecurityLog(activity.applicationContext), publishProfileName = { name -> backgroundChatSync.publishProfileName(name) }, onBack = { showSettingsState.value = false }) }
                // The status line (registration, fingerprint) shows above the home screen.
                else -> Column { if (statusState.value.isNotBlank()) Text(text = statusState.value, modifier = Modifier.padding(horizontal = 16.dp)); ChatHomeScreen(contacts = contactsState.value, updateState = updateStateState.value, onSelectContact = { contact -> selectedContactState.value = contact }, onRenameContact = onContactRename, onRevokeContact = onContactRevoke, onAddContact = { receivedCodeState.value = ""; pairingStatusState.value = "Створіть або введіть код запрошення"; showAddContactState.value = true }, onSettings = { showSettingsState.value = true }, installDownload = { update -> AppUpdateManager.downloadAndInstall(context = activity, update = update) }, requestInstallPermission = { AppUpdateManager.requestInstallPermission(context = activity) }, status = pairingStatusState.value) }
            }
        } else {
            // Lock, setup and pending-registration view: it is shown whenever the gate above
            // fails, including after unlock while registration is still pending.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(modifier = Modifier.padding(24.dp).widthIn(max = 320.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text(text = "SecureChat")
                    Text(text = "0.22.7", style = MaterialTheme.typography.bodySmall)
                    if (statusState.value.isNotBlank()) {
                        Text(text = statusState.value)
                    }
                    // The server availability label is always shown; the address line appears only
                    // when the address is not null.
                    Text(text = serverAvailabilityState.value.label)
                    val serverAddress = serverAvailabilityState.value.address
                    if (serverAddress != null) {
                        Text(text = serverAddress, style = MaterialTheme.typography.bodySmall)
                    }
                    // Copying the value into a local lets the is-checks smart-cast, so
                    // updateSnapshot.update can be read in the Available branch.
                    val updateSnapshot = updateStateState.value
                    when {
                        updateSnapshot is UpdateState.Available -> {
                            Button(onClick = { AppUpdateManager.downloadAndInstall(context = activity, update = updateSnapshot.update) }) {
                                Text(text = "Оновити до ${updateSnapshot.update.versionName}")
                            }
                        }
                        // Downloading and VerificationFailed are matched by equality, while the
                        // other cases are matched by type. Any other state draws nothing.
                        updateSnapshot == UpdateState.Downloading -> {
                            Text(text = "Завантажуємо оновлення…")
                        }
                        updateSnapshot is UpdateState.InstallPermissionRequired -> {
                            Button(onClick = { AppUpdateManager.requestInstallPermission(context = activity) }) {
                                Text(text = "Дозволити встановлення")
                            }
                        }
                        updateSnapshot == UpdateState.VerificationFailed -> {
                            Text(text = "Не вдалося безпечно перевірити оновлення")
                        }
                        else -> {
                        }
                    }
                    // Setup appears only when neither a normal PIN nor a panic PIN exists. If
                    // either one is configured, the unlock form is used instead.
                    if (!pinManager.isConfigured() && !pinManager.hasPanicPin()) {
                        // Input is reduced to digits and capped at 12. Typing "12a34" stores
                        // "1234", and pasting 15 digits keeps the first 12. The lower bound of 4
                        // is not checked here.
                        OutlinedTextField(value = pinState.value, onValueChange = { candidate -> pinState.value = candidate.filter { char -> char in '0'..'9' }.take(12) }, label = {
                            Text(text = "Стійкий вхідний PIN")
                        }, supportingText = {
                            Text(text = "4–12 цифр")
                        }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                        Button(onClick = {
                            focusManager.clearFocus()
                            try {
                                val chars = pinState.value.toCharArray()
                                // An IllegalArgumentException from configure shows the 4–12 digit
                                // message. Any other exception shows the storage failure text, and
                                // the PIN is then not cleared and the view stays locked.
                                pinManager.configure(chars)
                                pinState.value = ""
                                // The view unlocks only after configure returns. Registration is
                                // then started with notify=false.
                                unlockedState.value = true
                                registerDeviceAutomatically(false)
                            } catch (exception: IllegalArgumentException) {
                                statusState.value = "PIN має містити 4–12 цифр"
                            } catch (exception: Exception) {
                                statusState.value = "Не вдалося створити сховище — потрібне стирання"
                            }
                        }) {
                            Text(text = "Створити PIN")
                        }
                    } else if ((pinManager.isConfigured() || pinManager.hasPanicPin()) && !unlockedState.value) {
                        OutlinedTextField(value = pinState.value, onValueChange = { candidate -> pinState.value = candidate.filter { char -> char in '0'..'9' }.take(12) }, label = {
                            Text(text = "PIN")
                        }, supportingText = {
                            Text(text = "Введіть PIN")
                        }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                        // The PIN is copied to a char array on the UI thread before verification
                        // moves to a background executor. That array is later passed to the panic
                        // wipe.
                        Button(onClick = {
                            focusManager.clearFocus()
                            val chars = pinState.value.toCharArray()
                            statusState.value = "Перевіряємо PIN…"
                            Executors.newSingleThreadExecutor().apply { execute {
                                // Any exception from verify becomes Rejected(0, 0L), so the user
                                // sees the wrong-PIN message with an attempt count of 0.
                                val result: PinResult = try {
                                    pinManager.verify(chars)
                                } catch (exception: Exception) {
                                    Log.e("SecureChat", "PIN verification failed", exception)
                                    PinResult.Rejected(0, 0L)
                                }
                                activity.runOnUiThread {
                                    when (result) {
                                        // Clears the field and status, unlocks, and enrolls
                                        // biometrics if needed. It registers with notify=false
                                        // only when the device is not yet registered.
                                        PinResult.Accepted -> {
                                            pinState.value = ""
                                            statusState.value = ""
                                            unlockedState.value = true
                                            enrollBiometricsIfNeeded()
                                            if (!registration.isRegistered()) registerDeviceAutomatically(false)
                                        }
                                        PinResult.PanicTriggered -> {
                                            // With no normal PIN configured, the panic PIN acts as
                                            // the only PIN: it unlocks and registers with
                                            // notify=true instead of wiping.
                                            if (!pinManager.isConfigured()) {
                                                pinState.value = ""
                                                unlockedState.value = true
                                                if (!registration.isRegistered()) registerDeviceAutomatically(true)
                                            } else {
                                                // Background sync is closed and the sync service
                                                // stopped before signing and wiping.
                                                backgroundChatSync.close()
                                                activity.stopService(Intent(activity, MessageSyncService::class.java))
                                                // Signed revocations for every active pair, handed to the wipe.
                                                val panicRevocations: List<PanicRevocation> = try {
                                                    val jwt = registration.pairingCredentials()?.sessionJwt
                                                    // No session JWT yields no per-pair revocations.
                                                    // Only contacts whose state is "active" get one.
                                                    if (jwt == null) emptyList() else contactsState.value
                                                        .filter { contact -> contact.state == "active" }
                                                        .map { contact ->
                                                            val timestamp = System.currentTimeMillis() / 1000L
                                                            // The nonce is a random UUID with its dashes
                                                            // removed, which leaves 32 hex characters.
                                                            val nonce = UUID.randomUUID().toString().replace("-", "")
                                                            val signingKey = IdentityKeyManager()
                                                            // The signed text is the plain concatenation of
                                                            // "revoke", pairId, timestamp and nonce as ASCII
                                                            // bytes. For example, pair "p1", timestamp 1000 and
                                                            // nonce "ab" give "revokep11000ab".
                                                            val signature = signingKey.sign("revoke${contact.pairId}$timestamp$nonce".toByteArray(Charsets.US_ASCII))
                                                            PanicRevocation(pairId = contact.pairId, jwt = jwt, timestamp = timestamp, nonce = nonce, signature = signature)
                                                        }
                                                } catch (exception: Exception) {
                                                    // One failure while signing drops the whole list,
                                                    // not just the contact that failed.
                                                    emptyList()
                                                }
                                                // The revoke-all request is built separately from
                                                // the per-pair list. A missing session throws and
                                                // turns into null, so the wipe gets null here.
                                                val panicRevokeAll = try {
                                                    val jwt = registration.pairingCredentials()?.sessionJwt ?: throw IllegalStateException("Missing session")
                                                    val timestamp = System.currentTimeMillis() / 1000L
                                                    val nonce = UUID.randomUUID().toString().replace("-", "")
                                                    val signingKey = IdentityKeyManager()
                                                    // Signs "revoke_all" followed by the timestamp and
                                                    // nonce, with no separators, as ASCII bytes.
                                                    val signature = signingKey.sign("revoke_all$timestamp$nonce".toByteArray(Charsets.US_ASCII))
                                                    PanicRevokeAll(jwt = jwt, timestamp = timestamp, nonce = nonce, signature = signature)
                                                } catch (exception: Exception) {
                                                    null
                                                }
                                                // The panic path passes the entered PIN chars to the
                                                // wipe.
                                                performPanicWipe(panicRevokeAll, panicRevocations, chars)
                                            }
                                        }
                                        // Builds the same revocations as the panic branch,
                                        // whatever the PIN configuration.
                                        PinResult.WipeRequired -> {
                                            backgroundChatSync.close()
                                            activity.stopService(Intent(activity, MessageSyncService::class.java))
                                            val panicRevocations: List<PanicRevocation> = try {
                                                val jwt = registration.pairingCredentials()?.sessionJwt
                                                if (jwt == null) emptyList() else contactsState.value
                                                    .filter { contact -> contact.state == "active" }
                                                    .map { contact ->
                                                        val timestamp = System.currentTimeMillis() / 1000L
                                                        val nonce = UUID.randomUUID().toString().replace("-", "")
                                                        val signingKey = IdentityKeyManager()
                                                        val signature = signingKey.sign("revoke${contact.pairId}$timestamp$nonce".toByteArray(Charsets.US_ASCII))
                                                        PanicRevocation(pairId = contact.pairId, jwt = jwt, timestamp = timestamp, nonce = nonce, signature = signature)
                                                    }
                                            } catch (exception: Exception) {
                                                emptyList()
                                            }
                                            val panicRevokeAll = try {
                                                val jwt = registration.pairingCredentials()?.sessionJwt ?: throw IllegalStateException("Missing session")
                                                val timestamp = System.currentTimeMillis() / 1000L
                                                val nonce = UUID.randomUUID().toString().replace("-", "")
                                                val signingKey = IdentityKeyManager()
                                                val signature = signingKey.sign("revoke_all$timestamp$nonce".toByteArray(Charsets.US_ASCII))
                                                PanicRevokeAll(jwt = jwt, timestamp = timestamp, nonce = nonce, signature = signature)
                                            } catch (exception: Exception) {
                                                null
                                            }
                                            // Unlike the panic branch, no PIN chars are passed to
                                            // the wipe.
                                            performPanicWipe(panicRevokeAll, panicRevocations, null)
                                        }
                                        is PinResult.Locked -> statusState.value = "Спробуйте пізніше"
                                        is PinResult.Rejected -> statusState.value = "Невірний PIN (${result.attempts}/11)"
                                        PinResult.StorageUnavailable -> statusState.value = "Не вдалося відкрити сховище. Введіть панічний PIN, щоб стерти дані."
                                        // NotConfigured shows the same wrong-PIN text as a
                                        // rejection, but without a count.
                                        PinResult.NotConfigured -> statusState.value = "Невірний PIN"
                                    }
                                }
                            }; shutdown() }
                        }) {
                            Text(text = "Розблокувати")
                        }
                        // The fingerprint button is offered only when the caller reports biometric
                        // unlock as ready.
                        if (biometricUnlockReady) {
                            // A null or throwing prepareBiometricUnlock and a failed or cancelled
                            // prompt all end in the use-PIN message. Unlock happens only when
                            // completeBiometricUnlock accepts the returned cipher. Registration
                            // then starts with notify=true.
                            Button(onClick = {
                                val cipher = try { pinManager.prepareBiometricUnlock() } catch (exception: Exception) { null }
                                if (cipher == null) statusState.value = "Використайте PIN" else BiometricUnlocker(activity).prompt(cipher = cipher, title = "Розблокувати SecureChat", subtitle = "Підтвердіть відбиток") { cipherAfter ->
                                    if (cipherAfter != null && pinManager.completeBiometricUnlock(cipherAfter)) {
                                        unlockedState.value = true
                                        statusState.value = "Розблоковано"
                                        if (!registration.isRegistered()) registerDeviceAutomatically(true)
                                    } else statusState.value = "Використайте PIN"
                                }
                            }) { Text("Відбиток") }
                        }
                    }
                    // After unlock without registration, the gate at the top keeps this view up.
                    // This line shows the registering text while in progress, and the latest
                    // status otherwise.
                    if (pinManager.isConfigured() && unlockedState.value && !registration.isRegistered()) {
                        Text(text = if (registrationInProgressState.value) "Реєструємо пристрій…" else statusState.value)
                    }
                }
            }
        }
    }
}
