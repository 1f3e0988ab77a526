/*
 * Holds a Compose-observable foreground flag, which starts false.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppVisibility {
    var isForeground by mutableStateOf(false)
}
