/*
 * Checks unlock, foreground and registration once, then keeps publishing presence through the
 * activity until the app leaves the foreground.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Publishes presence periodically while the app is unlocked, registered and in the foreground.
internal suspend fun presenceLoop(
    registration: RegistrationCoordinator,
    activity: MainActivity,
    unlocked: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
) {
    if (!unlocked.value || !AppVisibility.isForeground || !registration.isRegistered()) {
        return
    }
    // Only foreground state is rechecked here, once per 75-second wait; unlocking and registration
    // are not.
    while (AppVisibility.isForeground) {
        activity.foregroundPresence = if (selectedContact.value == null) "offline" else "online"
        activity.publishPresence(activity.foregroundPresence)
        delay(75_000L)
    }
}
