/*
 * Lists the states of an app update flow; two of them carry the verified update for the next step.
 */
package ua.sybetix.securechat

sealed interface UpdateState {
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val update: VerifiedUpdate) : UpdateState
    data object Downloading : UpdateState
    data class InstallPermissionRequired(val update: VerifiedUpdate) : UpdateState
    data object VerificationFailed : UpdateState
}
