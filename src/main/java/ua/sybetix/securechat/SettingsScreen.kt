package ua.sybetix.securechat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.sybetix.securechat.ui.SecureColors

@Composable
fun SettingsScreen(profile: ProfileStore, pinManager: PinManager, securityLog: SecurityLog, publishProfileName: (String) -> Unit, onBack: () -> Unit) {
    var status by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(profile.name()) }
    var showName by remember { mutableStateOf(profile.showNotificationContactName()) }
    var showText by remember { mutableStateOf(profile.showNotificationMessageText()) }
    var tone by remember { mutableStateOf(profile.notificationToneId()) }
    var biometric by remember { mutableStateOf(profile.biometricUnlockEnabled()) }
    var months by remember { mutableStateOf(profile.pairInactivityMonths().toString()) }
    var newPin by remember { mutableStateOf("") }
    var panicPin by remember { mutableStateOf("") }
    // Read again after every action, so it follows set and clear.
    val panic = remember(status) { pinManager.hasPanicPin() }
    val log = remember { securityLog.recent() }
    val scope = rememberCoroutineScope()
    // Runs a setter and shows `ok` or the setter's own error; slow ones (Argon2) run on IO.
    fun act(ok: String, slow: Boolean = false, block: () -> Unit) {
        val work = { try { block(); ok } catch (e: Exception) { e.message ?: "Помилка" } }
        if (slow) { status = "Зачекайте…"; scope.launch { status = withContext(Dispatchers.IO) { work() } } } else status = work()
    }
    Surface(Modifier.fillMaxSize(), color = SecureColors.Background, contentColor = SecureColors.Text) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { OutlinedButton(onClick = onBack) { Text("Назад") }; Text("Налаштування", style = MaterialTheme.typography.titleLarge) }
            if (status.isNotBlank()) Text(status, color = SecureColors.TextDim)
            OutlinedTextField(name, { name = it.take(48) }, label = { Text("Ваше ім’я") }, singleLine = true)
            Button(onClick = { act("Ім’я збережено") { profile.setName(name); publishProfileName(name.trim()) } }) { Text("Зберегти ім’я") }
            Toggle("Показувати ім’я контакту", showName) { act("Збережено") { profile.setShowNotificationContactName(it); showName = it } }
            Toggle("Показувати текст повідомлення", showText) { act("Збережено") { profile.setShowNotificationMessageText(it); showText = it } }
            Text("Звук сповіщень")
            ChatNotifications.tones.forEach { (id, label) ->
                Row(Modifier.fillMaxWidth().selectable(tone == id) { act("Збережено") { profile.setNotificationToneId(id); tone = id } }, verticalAlignment = Alignment.CenterVertically) { RadioButton(tone == id, null); Text(label) }
            }
            Toggle("Розблокування відбитком", biometric) { act("Збережено") { pinManager.setBiometricPreference(it); if (!it) pinManager.disableBiometrics(); biometric = it } }
            OutlinedTextField(months, { months = it.filter(Char::isDigit).take(2) }, label = { Text("Відв’язати неактивні пари через, міс. (1–12)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Button(onClick = { act("Строк збережено") { profile.setPairInactivityMonths(months.toIntOrNull() ?: 0) } }) { Text("Зберегти строк") }
            OutlinedTextField(newPin, { newPin = it.filter(Char::isDigit).take(12) }, label = { Text("Новий PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Button(onClick = { val pin = newPin.toCharArray(); newPin = ""; act("PIN змінено", true) { pinManager.changePin(pin) } }) { Text("Змінити PIN") }
            Text(if (panic) "Панічний PIN встановлено" else "Панічний PIN не встановлено")
            OutlinedTextField(panicPin, { panicPin = it.filter(Char::isDigit).take(12) }, label = { Text("Панічний PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Button(onClick = { val pin = panicPin.toCharArray(); panicPin = ""; act("Панічний PIN збережено", true) { pinManager.configurePanic(pin) } }) { Text("Зберегти панічний PIN") }
            if (panic) OutlinedButton(onClick = { act("Панічний PIN видалено") { pinManager.clearPanicPin() } }) { Text("Видалити панічний PIN") }
            Text("Журнал безпеки", style = MaterialTheme.typography.titleMedium)
            if (log.isEmpty()) Text("Подій немає", color = SecureColors.TextMute)
            log.forEach { Text("${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.timestamp))}  ${it.kind}\n${it.details}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked) { onChange(it) }, verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(checked, null) }
}
