package ua.sybetix.securechat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import ua.sybetix.securechat.ui.SecureColors

@Composable
fun AddContactScreen(generatedCode: String?, expiresAt: Long, receivedCode: String, status: String?, onReceivedCodeChange: (String) -> Unit, onGenerateCode: () -> Unit, onClaimCode: (String) -> Unit, onCancelCode: () -> Unit, onBack: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = SecureColors.Background, contentColor = SecureColors.Text) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { OutlinedButton(onClick = onBack) { Text("Назад") }; Text("Додати контакт", style = MaterialTheme.typography.titleLarge) }
            if (generatedCode != null) {
                Text(generatedCode, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
                // expiresAt is in epoch seconds, as the server sends it.
                Text("Діє до ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(expiresAt * 1000))}", color = SecureColors.TextMute)
                OutlinedButton(onClick = onCancelCode) { Text("Скасувати код") }
            }
            Button(onClick = onGenerateCode) { Text("Створити код") }
            OutlinedTextField(receivedCode, { onReceivedCodeChange(it.uppercase().filter { c -> c in 'A'..'Z' || c in '0'..'9' }.take(8)) }, label = { Text("Код з іншого пристрою") }, singleLine = true)
            Button(onClick = { onClaimCode(receivedCode) }) { Text("Додати") }
            if (!status.isNullOrBlank()) Text(status, color = SecureColors.TextDim)
        }
    }
}
