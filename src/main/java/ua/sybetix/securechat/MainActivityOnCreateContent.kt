/*
 * Builds the root screen's state and behaviour: it remembers stores, managers and the two sync
 * objects, keeps each screen value in its own MutableState holder, and passes those holders down
 * to MainActivityContent, which reads and writes them. LaunchedEffects keyed on the unlock flag,
 * registration, foreground visibility, the selected contact and the orientation start, restart and
 * cancel background work whenever those keys change. The callbacks for registration, biometric
 * enrollment, panic wipe and revoking a contact run their blocking work on a fresh single-thread
 * executor. They then post the results back to the UI thread with runOnUiThread.
 */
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

/** The app's root: the state, callbacks and effects of [MainActivityOnCreateContent.Content]. */
@Composable
fun AppRoot(activity: MainActivity) = MainActivityOnCreateContent(activity).Content()

/**
 * Holds only the activity; all state lives in remember calls inside Content and is tied to the
 * composition, so AppRoot can build a new instance on every recomposition without losing state.
 */
class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    @Suppress("LongMethod", "NestedBlockDepth", "LongParameterList", "CyclomaticComplexMethod")
    fun Content() {
        // The State objects themselves are kept, not only the delegated values, because the
        // holders are handed to MainActivityContent.
        val availabilityState = ServerConfig.availability.collectAsState()
        val availability by availabilityState
        val appUpdateState = AppUpdateManager.state.collectAsState()
        // Status text shown on the lock and pairing screens.
        val statusState = remember { mutableStateOf("") }
        var status by statusState
        // Remembered without keys, so one PinManager serves the whole composition; the lock,
        // biometric and panic callbacks all share it.
        val pinManager = remember { PinManager(activity.applicationContext) }
        val focusManager = LocalFocusManager.current
        val profileStore = remember { ProfileStore(activity.applicationContext) }
        val registrationCoordinator =
            remember {
                // The AuthApi is built inside a lambda, so ServerConfig.httpBase is read each time
                // the coordinator invokes it rather than once here.
                RegistrationCoordinator(activity.applicationContext) {
                    AuthApi(ServerConfig.httpBase)
                }
            }
        // Only the panic wipe increments this. The increment rebuilds pairingStore, restarts
        // pairSyncLoop because pairingStore is one of its keys, and reruns the contact reload
        // effect.
        var historyRevision by remember { mutableStateOf(0) }
        // rebuilt on every history revision
        val pairingStore =
            remember(historyRevision) {
                PairingStore(activity.applicationContext)
            }
        val contactsState = remember { mutableStateOf(emptyList<Contact>()) }
        var contacts by contactsState
        val hasContactsState = remember { mutableStateOf(false) }
        var hasContacts by hasContactsState
        val chatSync =
            remember {
                // The reload callback reads contacts on a new thread and assigns them on the UI
                // thread, so a sync-triggered refresh never blocks the main thread.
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
        val unlockSucceededState = remember {
            mutableStateOf(
                MainActivity.LockSignals.unlockedInProcess && !pinManager.shouldAutoLock(),
            )
        }
        var unlockSucceeded by unlockSucceededState
        // Read once from the coordinator; afterwards only a successful onRegisterDevice sets it to
        // true.
        val registeredState = remember { mutableStateOf(registrationCoordinator.isRegistered()) }
        var registered by registeredState
        val panicWipedState = remember { mutableStateOf(false) }
        var panicWiped by panicWipedState
        val settingsVisibleState = remember { mutableStateOf(false) }
        var settingsVisible by settingsVisibleState
        val selectedContactState = remember { mutableStateOf<Contact?>(null) }
        var selectedContact by selectedContactState
        val isRegisteringState = remember { mutableStateOf(false) }
        var isRegistering by isRegisteringState
        val showAddContactState = remember { mutableStateOf(false) }
        val pairingCodeState = remember { mutableStateOf<String?>(null) }
        val pairingExpiresAtState = remember { mutableStateOf(0L) }
        val receivedCodeState = remember { mutableStateOf("") }
        val pinState = remember { mutableStateOf("") }
        val pairingStatusState = remember {
            mutableStateOf("Створіть або введіть код запрошення")
        }
        var pairingStatus by pairingStatusState
        // Recomputed whenever the unlock flag flips, so enrolling or dropping biometrics takes
        // effect by the next lock screen.
        val biometricAvailable =
            remember(unlockSucceeded) {
                pinManager.canUnlockWithBiometrics()
            }
        // Closing overlays on lock makes the next unlock start from the home screen.
        LaunchedEffect(unlockSucceeded) {
            syncUnlockState(activity, unlockSucceededState, selectedContactState, showAddContactState, settingsVisibleState)
        }
        // This relaunches whenever forceLock changes, but it resets the screen only if the
        // process-wide unlock flag has already been cleared (onResume clears it on auto-lock). The
        // flag is set back to false, so the next forced lock changes it again.
        LaunchedEffect(MainActivity.LockSignals.forceLock.value) {
            if (!MainActivity.LockSignals.unlockedInProcess) {
                status = ""
                unlockSucceeded = false
                MainActivity.LockSignals.forceLock.value = false
            }
        }
        // Logs only while unlocked; keying on the label logs each availability change once, plus
        // once per unlock.
        LaunchedEffect(unlockSucceeded, availability.label) {
            if (unlockSucceeded) {
                Log.i("SecureChat", "Server availability: ${availability.label}")
            }
        }
        // While unlocked, Back closes the innermost layer first: the open chat, then add contact,
        // then settings. Only from the home screen does it lock, clear both lock flags and move
        // the task to the background. While locked the handler is disabled, so the system handles
        // Back.
        BackHandler(enabled = unlockSucceeded) {
            when {
                selectedContact != null -> selectedContact = null
                showAddContactState.value -> showAddContactState.value = false
                settingsVisible -> settingsVisible = false
                else -> {
                    MainActivity.LockSignals.unlockedInProcess =
                        false
                    AppLockState.isLocked =
                        true
                    status =
                        "Заблоковано: кнопка Назад"
                    unlockSucceeded = false
                    activity.moveTaskToBack(true)
                }
            }
        }
        // SyncDisposable provides the dispose result for both sync objects, which runs when
        // Content leaves the composition.
        DisposableEffect(Unit) { SyncDisposable(chatSync, lockedChatSync) }
        // Only one sync runs at a time. Unlocking stops the locked sync and starts chat sync only
        // once at least one contact exists. Because contacts is a key, pairing the first contact
        // starts it. Locking swaps them back. Their network calls run off the main thread.
        LaunchedEffect(unlockSucceeded, contacts, selectedContact?.pairId, AppVisibility.isForeground) {
            withContext(Dispatchers.IO) {
                if (unlockSucceeded) {
                    lockedChatSync.close()
                    if (contacts.isNotEmpty()) chatSync.sync(contacts)
                } else {
                    chatSync.close()
                    lockedChatSync.sync()
                }
            }
        }
        // The contact list refreshes from the server every five minutes; presence is published
        // while in the foreground; a shown pairing code is polled until it is used or expires.
        LaunchedEffect(unlockSucceeded, registered, pairingStore) {
            pairSyncLoop(registrationCoordinator, activity, unlockSucceededState, pairingStore, hasContactsState, contactsState, selectedContactState)
        }
        LaunchedEffect(unlockSucceeded, registered, AppVisibility.isForeground, selectedContact?.pairId) {
            presenceLoop(registrationCoordinator, activity, unlockSucceededState, selectedContactState)
        }
        // Keyed on the code itself: showing a new code cancels the previous poll coroutine and
        // starts one for the new code, and a null code restarts it too.
        LaunchedEffect(pairingCodeState.value) {
            pairStatusPoller(pairingCodeState, registrationCoordinator, pairingStore, hasContactsState, contactsState, pairingStatusState, showAddContactState)
        }

        val configuration = LocalConfiguration.current
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Holds the orientation seen at first composition; sidebarLandscapeReset receives it with
        // the current value and the holders it may clear.
        val landscapeState = remember { mutableStateOf(isLandscape) }
        // Turning to landscape while unlocked locks and closes every screen.
        LaunchedEffect(isLandscape) {
            sidebarLandscapeReset(isLandscape, landscapeState, unlockSucceededState, selectedContactState, showAddContactState, settingsVisibleState, statusState)
        }
        // Reloads contacts on unlock, when a registration starts or finishes, and after a wipe. An
        // open chat is then pointed at the freshly loaded Contact with the same pairId. If that
        // pair is gone, selectedContact becomes null, which closes the chat.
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
        // With background = true, no status text is shown; only isRegistering and registered
        // change. On failure, registered keeps its old value and isRegistering is reset, so the
        // action can be retried.
        val onRegisterDevice: (Boolean) -> Unit = { background ->
            isRegistering = true
            if (!background) {
                status = "Реєструємо пристрій…"
            }
            Executors.newSingleThreadExecutor().apply { execute {
                try {
                    registrationCoordinator.register()
                    activity.runOnUiThread {
                        registered = true
                        isRegistering = false
                        if (!background) {
                            status = "Пристрій готовий"
                        }
                    }
                } catch (registerError: Exception) {
                    Log.e("SecureChat", "Device registration failed", registerError)
                    activity.runOnUiThread {
                        isRegistering = false
                        if (!background) {
                            status = "Не вдалося зареєструвати пристрій"
                        }
                    }
                }
            }; shutdown() }
        }
        // Does nothing unless the manager reports that enrollment is needed. A thrown exception
        // and a null cipher are treated alike: the preference is turned off and the user is told
        // to use the PIN.
        val onEnableBiometrics = {
            if (pinManager.needsBiometricEnrollment()) {
                val cipher = try {
                    pinManager.prepareBiometricEnrollment()
                } catch (_: Exception) {
                    null
                }
                if (cipher == null) {
                    pinManager.setBiometricPreference(false)
                    status = "Біометрія недоступна — використовуйте PIN"
                } else {
                    BiometricUnlocker(activity).prompt(
                        cipher = cipher,
                        title = "Увімкнути біометрію",
                        subtitle = "Підтвердіть відбиток, щоб зберегти швидкий вхід",
                    ) { scanned ->
                        val enrolled =
                            scanned?.let {
                                // The prompt passes a null cipher when the scan fails; the == true
                                // check turns both null and false into not enrolled, and the
                                // preference is stored to match.
                                pinManager.completeBiometricEnrollment(it)
                            } == true
                        pinManager.setBiometricPreference(enrolled)
                        status =
                            if (enrolled) {
                                "Біометрію увімкнено"
                            } else {
                                "Біометрію не увімкнено — використовуйте PIN"
                            }
                    }
                }
            }
        }
        // With a detachAllActive token, one revokeAll request detaches every pair. Otherwise, each
        // entry in revokeActive is revoked in turn.
        val onPanicWipe: (PanicRevokeAll?, List<PanicRevocation>, CharArray?) -> Unit =
            { detachAllActive, revokeActive, newPin ->
                Executors.newSingleThreadExecutor().apply { execute {
                    try {
                        if (detachAllActive != null) {
                            PairApi(ServerConfig.httpBase).revokeAll(
                                jwt = detachAllActive.jwt,
                                timestamp = detachAllActive.timestamp,
                                signature = detachAllActive.signature,
                                nonce = detachAllActive.nonce,
                            )
                        } else {
                            revokeActive.forEach { item ->
                                PairApi(ServerConfig.httpBase).revoke(
                                    pairId = item.pairId,
                                    jwt = item.jwt,
                                    timestamp = item.timestamp,
                                    signature = item.signature,
                                    nonce = item.nonce,
                                )
                            }
                        }
                    } catch (detachError: Exception) {
                        // Any failure falls back to revoking every item in revokeActive one by
                        // one, including items already sent before the failure; errors from single
                        // revokes are ignored.
                        Log.w("SecureChat", "Panic server detach failed", detachError)
                        revokeActive.forEach { item ->
                            try {
                                PairApi(ServerConfig.httpBase).revoke(
                                    pairId = item.pairId,
                                    jwt = item.jwt,
                                    timestamp = item.timestamp,
                                    signature = item.signature,
                                    nonce = item.nonce,
                                )
                            } catch (_: Exception) {
                            }
                        }
                    } finally {
                        // The local wipe runs in finally, so data is erased whether or not the
                        // server calls succeeded.
                        val wiped =
                            PanicManager(
                                activity.applicationContext,
                            ).wipe()
                        // A replacement PIN is installed only after a successful wipe. Then the
                        // panic PIN is cleared. runCatching hides failures of either step.
                        if (wiped && newPin != null) {
                            runCatching {
                                pinManager.configure(newPin)
                                pinManager.clearPanicPin()
                            }
                        }
                        // Clears the in-memory contacts and closes chat and settings. Bumping
                        // historyRevision rebuilds pairingStore over the wiped storage. Setting
                        // unlockSucceeded to true leaves the app unlocked with empty data, with
                        // panicWiped marking that state.
                        activity.runOnUiThread {
                            contacts = emptyList()
                            hasContacts = false
                            selectedContact = null
                            settingsVisible = false
                            status =
                                if (wiped) {
                                    ""
                                } else {
                                    "Не вдалося повністю стерти дані"
                                }
                            historyRevision += 1
                            panicWiped = true
                            unlockSucceeded = true
                        }
                    }
                }; shutdown() }
            }
        // Runs synchronously on the caller's thread. hasContacts is left alone because a rename
        // does not change the count. A failure only sets the pairing status text.
        val onRenameContact: (Contact, String) -> Unit = { contact, newName ->
            try {
                pairingStore.rename(contact.pairId, newName)
                contacts = pairingStore.contacts()
                SecurityLog(activity.applicationContext).add("contact", "Контакт перейменовано")
            } catch (_: Exception) {
                pairingStatus = "Не вдалося перейменувати контакт"
            }
        }
        // Local removal comes first: the chat history, then the pairing, then a security log
        // entry. The UI is updated before the server is contacted, so the contact disappears even
        // when the network is down.
        val onRevokeContact: (Contact) -> Unit = { contact ->
            Executors.newSingleThreadExecutor().apply { execute {
                try {
                    MessageHistoryStore(activity.applicationContext).delete(contact.pairId)
                    pairingStore.remove(contact.pairId)
                    SecurityLog(activity.applicationContext).add("contact", "Контакт відв’язано")
                    activity.runOnUiThread {
                        contacts = pairingStore.contacts()
                        hasContacts = contacts.isNotEmpty()
                        pairingStatus = "Контакт відв’язано"
                    }
                    // Without pairing credentials, the server is never told; the user still sees
                    // the plain "removed" status.
                    val session =
                        registrationCoordinator.pairingCredentials()
                    if (session != null) {
                        PairRevoker(
                            identity = IdentityKeyManager(),
                            api =
                                PairApi(
                                    ServerConfig.httpBase,
                                ),
                        ).revoke(
                            pairId = contact.pairId,
                            jwt = session.sessionJwt,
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
            }; shutdown() }
        }
        // MainActivityContent draws the lock screen, then chat, add contact, settings or home.
        SecureChatTheme {
            // State holders rather than values are passed, so the screens can change the shared
            // state directly; the trailing () invokes what MainActivityContent returns.
            MainActivityContent(
                registrationCoordinator, onRenameContact, onRevokeContact, activity, pairingStore, profileStore, pinManager, chatSync,
                unlockSucceededState, registeredState, panicWipedState, selectedContactState, contactsState, showAddContactState,
                pairingCodeState, pairingExpiresAtState, receivedCodeState, pairingStatusState, hasContactsState, settingsVisibleState,
                appUpdateState, focusManager, onRegisterDevice, onEnableBiometrics, onPanicWipe, biometricAvailable, statusState,
                availabilityState, pinState, isRegisteringState,
            )()
        }
    }
}
