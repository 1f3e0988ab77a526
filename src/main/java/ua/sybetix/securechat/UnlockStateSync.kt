/*
 * Copies the unlocked state into process-wide lock flags. On lock it closes the open chat and the
 * add-contact and settings screens; on unlock it clears notifications posted while locked.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.MutableState

internal suspend fun syncUnlockState(
    activity: MainActivity,
    unlocked: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    showAddContact: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
) {
    MainActivity.LockSignals.unlockedInProcess = unlocked.value
    AppLockState.isLocked = !unlocked.value
    if (!unlocked.value) {
        selectedContact.value = null
        showAddContact.value = false
        showSettings.value = false
    }
    if (unlocked.value) {
        ChatNotifications.clearLocked(activity.applicationContext)
    }
}
