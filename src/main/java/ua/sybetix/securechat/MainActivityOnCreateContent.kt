package ua.sybetix.securechat

import android.content.res.Configuration
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.sybetix.securechat.chat.PairRevoker
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.PairApi
import ua.sybetix.securechat.ui.SecureChatTheme

class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    @Suppress("LongMethod", "NestedBlockDepth", "LongParameterList", "CyclomaticComplexMethod")
    fun Content() {
        val availability by ServerConfig.availability.collectAsState()
        val appUpdateState by AppUpdateManager.state.collectAsState()
        // Despite its name, this holds status text shown on the lock and pairing screens, not a
        // lock flag.
        var unlocked by remember { mutableStateOf("") }
        var messageDraft by remember { mutableStateOf("") }
        val pinManager = remember { PinManager(activity.applicationContext) }
        val focusManager = LocalFocusManager.current
        val profileStore = remember { ProfileStore(activity.applicationContext) }
        val registrationCoordinator =
            remember {
                RegistrationCoordinator(activity.applicationContext) {
                    AuthApi(ServerConfig.httpBase)
                }
            }
        var historyRevision by remember { mutableStateOf(0) }
        // rebuilt on every history revision
        val pairingStore =
            remember(historyRevision) {
                PairingStore(activity.applicationContext)
            }
        var contacts by remember { mutableStateOf(emptyList<Contact>()) }
        var hasContacts by remember { mutableStateOf(false) }
        val chatSync =
            remember {
                // The reload callback reads contacts on a new thread and posts the result to the
                // UI thread.
                BackgroundChatSync(activity.applicationContext, registrationCoordinator) {
                    Thread {
                        val loaded = pairingStore.contacts()
                        activity.runOnUiThread {
                            contacts = loaded
                            hasContacts = loaded.isNotEmpty()
                        }
                    }.start()
                }
            }
        val lockedChatSync =
            remember { LockedChatSync(activity.applicationContext, registrationCoordinator) }
        // starts unlocked only when this process was already unlocked and auto-lock has not expired
        var unlockSucceeded by remember {
            mutableStateOf(
                MainActivity.LockSignals.unlockedInProcess && !pinManager.shouldAutoLock(),
            )
        }
        var registered by remember { mutableStateOf(registrationCoordinator.isRegistered()) }
        var panicWiped by remember { mutableStateOf(false) }
        var securityLogVisible by remember { mutableStateOf(false) }
        var settingsVisible by remember { mutableStateOf(false) }
        var selectedContact by remember { mutableStateOf<Contact?>(null) }
        var isRegistering by remember { mutableStateOf(false) }
        var pendingInvite by remember { mutableStateOf<String?>(null) }
        var contactUpdatesTick by remember { mutableStateOf(0L) }
        var deviceStatusLine by remember { mutableStateOf("") }
        var pairingStatus by remember {
            mutableStateOf("Створіть або введіть код запрошення")
        }
        // Re-checked on each lock state change, so the lock screen sees enrollment made while
        // unlocked.
        val biometricAvailable =
            remember(unlockSucceeded) {
                pinManager.canUnlockWithBiometrics()
            }
        // Closing overlays on lock makes the next unlock start from the pairing screen.
        LaunchedEffect(unlockSucceeded) {
            if (!unlockSucceeded) {
                selectedContact = null
                securityLogVisible = false
                settingsVisible = false
            }
        }
        // This relaunches whenever forceLock changes, but it resets the screen only if the
        // process-wide unlock flag has already been cleared.
        LaunchedEffect(MainActivity.LockSignals.forceLock.value) {
            if (!MainActivity.LockSignals.unlockedInProcess) {
                unlocked = ""
                unlockSucceeded = false
            }
        }
        // Availability is logged only while unlocked, once per label change.
        LaunchedEffect(unlockSucceeded, availability.label) {
            if (unlockSucceeded) {
                Log.i("SecureChat", "Server availability: ${availability.label}")
            }
        }
        // Back closes the same layers in the same order as the screen precedence. At the top level
        // it locks the process and moves the task to the background instead of finishing the
        // activity.
        BackHandler(enabled = unlockSucceeded) {
            when {
                selectedContact != null -> selectedContact = null
                securityLogVisible -> securityLogVisible = false
                settingsVisible -> settingsVisible = false
                else -> {
                    MainActivity.LockSignals.unlockedInProcess =
                        false
                    AppLockState.locked =
                        true
                    unlocked =
                        "Заблоковано: кнопка Назад"
                    unlockSucceeded = false
                    activity.moveTaskToBack(true)
                }
            }
        }
        // Both syncs are stopped when this content leaves composition.
        DisposableEffect(Unit) {
            onDispose {
                chatSync.stop()
                lockedChatSync.stop()
            }
        }
        // Only one sync runs at a time. Unlocking stops the locked sync and starts chat sync only
        // once at least one contact exists. Because contacts is a key, pairing the first contact
        // starts it. Locking swaps them back.
        LaunchedEffect(unlockSucceeded, contacts, selectedContact?.pairId, AppVisibility.isForeground) {
            if (unlockSucceeded) {
                lockedChatSync.stop()
                if (contacts.isNotEmpty()) chatSync.start()
            } else {
                chatSync.stop()
                lockedChatSync.start()
            }
        }
        // While a chat is open in the foreground, the coordinator's cycles are paused for that
        // pair. Any other state resumes them.
        LaunchedEffect(selectedContact?.pairId, AppVisibility.isForeground) {
            val selectedPairId = selectedContact?.pairId
            if (unlockSucceeded && AppVisibility.isForeground && selectedPairId != null) {
                registrationCoordinator.pauseCyclesFor(selectedPairId)
            } else {
                registrationCoordinator.resumeCycles()
            }
        }
        // Messages are marked read only while unlocked, in the foreground, with a chat open.
        LaunchedEffect(unlockSucceeded, selectedContact?.pairId, AppVisibility.isForeground) {
            if (!unlockSucceeded || !AppVisibility.isForeground) return@LaunchedEffect
            val selectedPairId = selectedContact?.pairId ?: return@LaunchedEffect
            registrationCoordinator.markRead(selectedPairId)
        }

        val configuration = LocalConfiguration.current
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        var landscape by remember { mutableStateOf(isLandscape) }
        // landscape remembers the last seen orientation so that only a real rotation acts. The
        // first run and a change of unlockSucceeded alone return early. A rotation while unlocked
        // closes every overlay and clears the status text.
        LaunchedEffect(isLandscape, unlockSucceeded) {
            if (landscape == isLandscape) return@LaunchedEffect
            landscape = isLandscape
            if (unlockSucceeded) {
                selectedContact = null
                securityLogVisible = false
                settingsVisible = false
                unlocked = ""
            }
        }
        // Reloads contacts after unlock, registration start or finish, and history changes. An
        // open chat is re-pointed at the fresh Contact with the same pairId, or closed if that
        // pair is gone.
        LaunchedEffect(unlockSucceeded, isRegistering, historyRevision) {
            if (!unlockSucceeded) return@LaunchedEffect
            val loaded = pairingStore.contacts()
            contacts = loaded
            hasContacts = loaded.isNotEmpty()
            val current = selectedContact
            if (current != null) {
                selectedContact = loaded.firstOrNull { it.pairId == current.pairId }
            }
        }
        // The invite is cleared before opening it, so the same payload is handled once. The
        // relaunch caused by the null value returns early. On failure the exception message, or an
        // empty string, becomes the pairing status.
        LaunchedEffect(pendingInvite) {
            val invite = pendingInvite ?: return@LaunchedEffect
            pendingInvite = null
            try {
                withContext(Dispatchers.IO) {
                    registrationCoordinator.openInvite(invite)
                }
                val loaded = pairingStore.contacts()
                contacts = loaded
                hasContacts = loaded.isNotEmpty()
                securityLogVisible = false
            } catch (e: Exception) {
                pairingStatus = e.message.orEmpty()
            }
        }
        // With background set, the status text is left untouched. Only the registering flags
        // change. Completion is posted back with runOnUiThread.
        val onRegisterDevice: (Boolean) -> Unit = { background ->
            isRegistering = true
            if (!background) {
                unlocked = "Реєструємо пристрій…"
            }
            Executors.newSingleThreadExecutor().execute {
                try {
                    registrationCoordinator.register()
                    activity.runOnUiThread {
                        registered = true
                        isRegistering = false
                        if (!background) {
                            unlocked = "Пристрій готовий"
                        }
                    }
                } catch (registerError: Exception) {
                    Log.e("SecureChat", "Device registration failed", registerError)
                    activity.runOnUiThread {
                        isRegistering = false
                        if (!background) {
                            unlocked = "Не вдалося зареєструвати пристрій"
                        }
                    }
                }
            }
        }
        // Does nothing unless enrollment is needed. If the cipher can't be prepared, or the scan
        // returns null or fails to complete, the biometric preference is switched off and the user
        // is pointed to the PIN.
        val onEnableBiometrics = {
            if (pinManager.needsBiometricEnrollment()) {
                val cipher = try {
                    pinManager.prepareBiometricEnrollment()
                } catch (_: Exception) {
                    null
                }
                if (cipher == null) {
                    pinManager.setBiometricPreference(false)
                    unlocked = "Біометрія недоступна — використовуйте PIN"
                } else {
                    BiometricUnlocker(activity).prompt(
                        cipher = cipher,
                        title = "Увімкнути біометрію",
                        subtitle = "Підтвердіть відбиток, щоб зберегти швидкий вхід",
                    ) { scanned ->
                        val enrolled =
                            scanned?.let {
                                pinManager.completeBiometricEnrollment(it)
                            } == true
                        pinManager.setBiometricPreference(enrolled)
                        unlocked =
                            if (enrolled) {
                                "Біометрію увімкнено"
                            } else {
                                "Біометрію не увімкнено — використовуйте PIN"
                            }
                    }
                }
            }
        }
        // Panic wipe runs off the UI thread. It asks the server to detach every pair with one
        // revokeAll call when that bundle is given, and otherwise revokes each pair one by one. A
        // failure in either path falls back to per-pair revokes whose errors are ignored, so pairs
        // already revoked may be sent again.
        val onPanicWipe: (PanicRevokeAll?, List<PanicRevocation>, CharArray?) -> Unit =
            { detachAllActive, revokeActive, newPin ->
                Executors.newSingleThreadExecutor().execute {
                    try {
                        if (detachAllActive != null) {
                            PairApi(ServerConfig.httpBase).revokeAll(
                                pairingJwt = detachAllActive.jwt,
                                timestampSeconds = detachAllActive.timestamp,
                                signatureB64 = detachAllActive.signature,
                                nonce = detachAllActive.nonce,
                            )
                        } else {
                            revokeActive.forEach { item ->
                                PairApi(ServerConfig.httpBase).revoke(
                                    pairId = item.pairId,
                                    pairingJwt = item.jwt,
                                    timestampSeconds = item.timestamp,
                                    signatureB64 = item.signature,
                                    nonce = item.nonce,
                                )
                            }
                        }
                    } catch (detachError: Exception) {
                        Log.w("SecureChat", "Panic server detach failed", detachError)
                        revokeActive.forEach { item ->
                            try {
                                PairApi(ServerConfig.httpBase).revoke(
                                    pairId = item.pairId,
                                    pairingJwt = item.jwt,
                                    timestampSeconds = item.timestamp,
                                    signatureB64 = item.signature,
                                    nonce = item.nonce,
                                )
                            } catch (_: Exception) {
                            }
                        }
                    } finally {
                        // This runs in finally, so local data is wiped whatever the server said. A
                        // new PIN is set and the panic PIN cleared only when the wipe reported
                        // success and a PIN was given; errors there are swallowed.
                        val wiped =
                            PanicManager(
                                activity.applicationContext,
                            ).wipe()
                        if (wiped && newPin != null) {
                            runCatching {
                                pinManager.configure(newPin)
                                pinManager.clearPanicPin()
                            }
                        }
                        activity.runOnUiThread {
                            messageDraft = ""
                            contacts = emptyList()
                            hasContacts = false
                            selectedContact = null
                            settingsVisible = false
                            securityLogVisible = false
                            unlocked =
                                if (wiped) {
                                    ""
                                } else {
                                    "Не вдалося повністю стерти дані"
                                }
                            // Bumping the revision rebuilds pairingStore and relaunches the
                            // contact reload effect.
                            historyRevision += 1
                            panicWiped = true
                            // The wipe ends on the unlocked pairing screen with panicWiped set
                            // rather than back on the lock screen. The status line is empty when
                            // the wipe succeeded.
                            unlockSucceeded = true
                        }
                    }
                }
            }
        // Runs on the calling thread. The list is re-read from the store after the rename, and any
        // failure only sets the pairing status.
        val onRenameContact: (Contact, String) -> Unit = { contact, newName ->
            try {
                pairingStore.rename(contact.pairId, newName)
                contacts = pairingStore.contacts()
                SecurityLog(activity.applicationContext).add("contact", "Контакт перейменовано")
            } catch (_: Exception) {
                pairingStatus = "Не вдалося перейменувати контакт"
            }
        }
        // Local history and the pairing are removed first, and the list refreshes before the
        // server is told. A missing session or a server error leaves the contact removed on this
        // device.
        val onRevokeContact: (Contact) -> Unit = { contact ->
            Executors.newSingleThreadExecutor().execute {
                try {
                    MessageHistoryStore(activity.applicationContext).delete(contact.pairId)
                    pairingStore.remove(contact.pairId)
                    SecurityLog(activity.applicationContext).add("contact", "Контакт відв’язано")
                    activity.runOnUiThread {
                        contacts = pairingStore.contacts()
                        pairingStatus = "Контакт відв’язано"
                    }
                    val session =
                        registrationCoordinator.pairingCredentials()
                    if (session != null) {
                        PairRevoker(
                            identityKeys = IdentityKeyManager(),
                            pairApi =
                                PairApi(
                                    ServerConfig.httpBase,
                                ),
                        ).revoke(
                            pairId = contact.pairId,
                            sessionJwt = session.sessionJwt,
                        )
                    } else {
                        Log.w("SecureChat", "Pair revoke: no credentials, server not notified")
                    }
                } catch (error: Exception) {
                    Log.w("SecureChat", "Pair revoke: server not notified", error)
                    activity.runOnUiThread {
                        pairingStatus =
                            "Контакт відв’язано локально, сервер не підтвердив"
                    }
                }
            }
        }
        // Screen precedence is lock, security log, settings, chat, then pairing. The log is
        // checked before settings, so opening it from settings shows the log, and closing it
        // returns to settings, which is still flagged visible.
        SecureChatTheme {
            when {
                !unlockSucceeded ->
                    LockScreen(
                        pinManager = pinManager,
                        statusText = unlocked,
                        biometricAvailable = biometricAvailable,
                        onUnlocked = { unlockSucceeded = true },
                        onPanicWipe = onPanicWipe,
                    )
                securityLogVisible ->
                    SecurityLogScreen(onBack = { securityLogVisible = false })
                settingsVisible ->
                    SettingsScreen(
                        registered = registered,
                        profileStore = profileStore,
                        updateStatusText = appUpdateState.message,
                        onOpenSecurityLog = {
                            securityLogVisible = true
                        },
                        onCheckUpdates = { AppUpdateManager.refresh() },
                        onEnableBiometrics = onEnableBiometrics,
                        onBack = { settingsVisible = false },
                    )
                selectedContact != null ->
                    ChatScreen(
                        contact = selectedContact!!,
                        chatSync = chatSync,
                        registered = registered,
                        draft = messageDraft,
                        onDraftChange = { messageDraft = it },
                        onBack = {
                            focusManager.clearFocus()
                            selectedContact = null
                        },
                    )
                else ->
                    PairingScreen(
                        registered = registered,
                        registrationBusy = isRegistering,
                        panicWiped = panicWiped,
                        unlocked = unlocked,
                        statusLine = deviceStatusLine,
                        pairingStatus = pairingStatus,
                        backendAvailability = availability,
                        contacts = contacts,
                        hasContacts = hasContacts,
                        contactUpdatesTick = contactUpdatesTick,
                        onRegisterDevice = onRegisterDevice,
                        onCreateInvite = registrationCoordinator::createInvite,
                        onOpenInvite = { payload -> pendingInvite = payload },
                        onOpenContact = { contact -> selectedContact = contact },
                        onRenameContact = onRenameContact,
                        onRevokeContact = onRevokeContact,
                        onOpenSettings = { settingsVisible = true },
                    )
            }
        }
    }
}
