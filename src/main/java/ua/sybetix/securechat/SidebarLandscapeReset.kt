package ua.sybetix.securechat

import androidx.compose.runtime.MutableState

// Locks the app and closes open screens when the device turns to landscape while unlocked.
internal fun sidebarLandscapeReset(
    isLandscape: Boolean,
    wasLandscape: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    showAddContact: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Fires only on the transition into landscape, not on every landscape call.
    if (isLandscape && !wasLandscape.value && unlocked.value) {
        selectedContact.value = null
        showAddContact.value = false
        showSettings.value = false
        unlocked.value = false
        status.value = "Заблоковано: поворот екрана"
    }
    // Recorded on every call, so staying in landscape never locks again.
    wasLandscape.value = isLandscape
}
