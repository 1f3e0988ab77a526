package ua.sybetix.securechat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.sybetix.securechat.ui.SecureColors

@Composable
fun ChatHomeScreen(contacts: List<Contact>, updateState: UpdateState, onSelectContact: (Contact) -> Unit, onRenameContact: (Contact, String) -> Unit, onRevokeContact: (Contact) -> Unit, onAddContact: () -> Unit, onSettings: () -> Unit, installDownload: (VerifiedUpdate) -> Unit, requestInstallPermission: () -> Unit, status: String? = null) {
    var renaming by remember { mutableStateOf<Contact?>(null) }
    var newName by remember { mutableStateOf("") }
    renaming?.let { contact -> AlertDialog(
        onDismissRequest = { renaming = null },
        confirmButton = { Button(onClick = { onRenameContact(contact, newName.trim()); renaming = null }, enabled = newName.isNotBlank()) { Text("Зберегти") } },
        dismissButton = { OutlinedButton(onClick = { renaming = null }) { Text("Скасувати") } },
        title = { Text("Назва контакту") },
        text = { OutlinedTextField(value = newName, onValueChange = { newName = it.take(48) }, label = { Text("Ім’я") }, singleLine = true) },
    ) }
    Surface(Modifier.fillMaxSize(), color = SecureColors.Background, contentColor = SecureColors.Text) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onClick = onAddContact) { Text("Додати контакт") }; OutlinedButton(onClick = onSettings) { Text("Налаштування") } } }
            if (!status.isNullOrBlank()) item { Text(status, color = SecureColors.TextDim) }
            item {
                when {
                    updateState is UpdateState.Available -> Button(onClick = { installDownload(updateState.update) }) { Text("Оновити до ${updateState.update.versionName}") }
                    updateState == UpdateState.Downloading -> Text("Завантажуємо оновлення…")
                    updateState is UpdateState.InstallPermissionRequired -> Button(onClick = requestInstallPermission) { Text("Дозволити встановлення") }
                    updateState == UpdateState.VerificationFailed -> Text("Не вдалося безпечно перевірити оновлення")
                }
            }
            if (contacts.isEmpty()) item { Text("Контактів ще немає", color = SecureColors.TextMute) }
            items(contacts, key = { it.pairId }) { contact ->
                Column(Modifier.fillMaxWidth().clickable { onSelectContact(contact) }.padding(vertical = 6.dp)) {
                    Text(contact.displayName.ifBlank { "Без імені" }, style = MaterialTheme.typography.titleMedium)
                    Text(when (contact.presence) { "online" -> "переглядає цей чат"; "background" -> "згорнуто"; else -> "не в мережі" }, color = if (contact.presence == "online") SecureColors.CryptoGreen else SecureColors.TextMute, style = MaterialTheme.typography.labelSmall)
                    Row {
                        TextButton(onClick = { newName = contact.displayName; renaming = contact }) { Text("Перейменувати") }
                        TextButton(onClick = { onRevokeContact(contact) }) { Text("Відв’язати") }
                    }
                }
            }
        }
    }
}
