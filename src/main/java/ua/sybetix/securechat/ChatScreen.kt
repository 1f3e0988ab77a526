/*
 * Renders a chat with one contact, including its header and menu, the message list, the emoji
 * picker and the composer, and wires it to a per-contact ChatSession. The stored history loads
 * once per pairId. New items arrive through the session callbacks or through sendAndRefresh, which all
 * share the messages state and the two scroll counters. The session is connected only while the
 * app is in the foreground and is disposed when that changes. Each stored message is drawn by
 * MessageBubble, which parses the plaintext into lines that MessageParts lays out as text and
 * emoji images.
 */
package ua.sybetix.securechat

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.crypto.SafetyNumber
import ua.sybetix.securechat.ui.EmojiCatalog
import ua.sybetix.securechat.ui.EmojiPicker
import ua.sybetix.securechat.ui.EmojiUsageStore
import ua.sybetix.securechat.ui.MessageFormat
import ua.sybetix.securechat.ui.MessageLineKind
import ua.sybetix.securechat.ui.MessagePart
import ua.sybetix.securechat.ui.SecureColors

@Composable
fun ChatScreen(contact: Contact, registration: RegistrationCoordinator, onBack: () -> Unit, onRename: (String) -> Unit = {}, onRevoke: () -> Unit = {}) {
    // Not keyed by pairId, unlike the flags below, so this value is kept when the contact argument
    // changes at the same call site.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    // The keyed remember calls reset the picker, blur, menu and dialog flags to their defaults
    // whenever a different pairId is shown.
    var showEmojiPicker by remember(contact.pairId) { mutableStateOf(false) }
    var historyHidden by remember(contact.pairId) { mutableStateOf(false) }
    var menuOpen by remember(contact.pairId) { mutableStateOf(false) }
    var renameOpen by remember(contact.pairId) { mutableStateOf(false) }
    var safetyOpen by remember(contact.pairId) { mutableStateOf(false) }
    var newName by remember(contact.pairId) { mutableStateOf("") }
    var status by remember { mutableStateOf("Захищене з’єднання готується") }
    // This is held as a MutableState object rather than a delegated var, so that loadHistory,
    // handleReceived, applyDelivery and sendAndRefresh can all replace the list through the same
    // holder.
    val messages = remember(contact.pairId) { mutableStateOf<List<StoredMessage>>(emptyList()) }
    val messageListState = rememberLazyListState()
    // Set once the first non-empty history has been jumped to, so later arrivals use the animated
    // scroll instead.
    var initialHistoryPositioned by remember(contact.pairId) { mutableStateOf(false) }
    val sentMessageScrollRequest = remember(contact.pairId) { mutableStateOf(0) }
    val receivedMessageScrollRequest = remember(contact.pairId) { mutableStateOf(0) }
    // Seeded from the stored contact, then overwritten by the session's presence callback.
    val presenceState = remember(contact.pairId) { mutableStateOf(contact.presence) }
    val presence by presenceState
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val transformation = remember { EmojiTokenTransformation() }
    val emojiUsageStore = remember(applicationContext) { EmojiUsageStore(applicationContext) }
    // Because this is a key of the DisposableEffect below, a flip between foreground and
    // background tears the session down and, on return, connects it again.
    val foreground = AppVisibility.isForeground
    val history = remember { MessageHistoryStore(applicationContext) }
    val scope = rememberCoroutineScope()
    // The profile name is passed as a lambda, so the session reads the current name whenever it
    // calls it rather than a copy taken at creation.
    val session = remember(contact.pairId) { ChatSession(registration, contact, { ProfileStore(applicationContext).name() }) }
    // Loading runs on the IO dispatcher, and the result replaces the whole list. A later pairId
    // cancels this effect and starts a new load.
    LaunchedEffect(contact.pairId) { messages.value = withContext(Dispatchers.IO) { loadHistory(history, contact) } }
    // Jump to the newest message once, after the history has loaded.
    LaunchedEffect(messages.value.lastOrNull()?.messageId) {
        if (!initialHistoryPositioned && messages.value.isNotEmpty()) {
            messageListState.scrollToItem(messages.value.lastIndex)
            initialHistoryPositioned = true
        }
    }
    LaunchedEffect(sentMessageScrollRequest.value, receivedMessageScrollRequest.value) {
        // On the first run both counters are 0, so nothing scrolls. After one send they are 1 and
        // 0, and the list animates to the last index.
        if ((sentMessageScrollRequest.value > 0 || receivedMessageScrollRequest.value > 0) && messages.value.isNotEmpty()) messageListState.animateScrollToItem(messages.value.lastIndex)
    }
    // The session is only connected while the app is in the foreground.
    DisposableEffect(session, foreground) {
        // Four callbacks are passed in order: incoming message, delivery-state change, status text
        // and presence. Message and delivery updates are launched in the composition scope so they
        // can touch the shared list, while the presence report runs on IO after the local presence
        // has been updated.
        chatScreenEffect(foreground, session, scope, applicationContext, contact, history, messages, sentMessageScrollRequest, receivedMessageScrollRequest, presenceState, this) { status = it }
    }
    // "online" and "background" get their own labels, and any other value, including an unknown
    // string, falls to the default label with the same green as online.
    val statusText = when (presence) { "online" -> "переглядає цей чат"; "background" -> "згорнуто"; else -> "Онлайн" }
    val statusColor = when (presence) { "online" -> SecureColors.CryptoGreen; "background" -> SecureColors.TextMute; else -> SecureColors.CryptoGreen }
    if (renameOpen) AlertDialog(
        onDismissRequest = { renameOpen = false },
        confirmButton = { Button(onClick = { onRename(newName.trim()); renameOpen = false }, enabled = newName.trim().isNotBlank()) { Text("Зберегти") } },
        dismissButton = { OutlinedButton(onClick = { renameOpen = false }) { Text("Скасувати") } },
        title = { Text("Назва контакту") },
        text = { OutlinedTextField(value = newName, onValueChange = { newName = it.take(48) }, label = { Text("Ваше ім’я") }, singleLine = true) },
    )
    if (safetyOpen) {
        val safetyNumber = remember(contact.pairId) { try { SafetyNumber.compute(Base64.decode(IdentityKeyManager().encodedPublicKey(), Base64.NO_WRAP), Base64.decode(contact.identityPublicKey, Base64.NO_WRAP)) } catch (_: Throwable) { "" } }
        AlertDialog(
            onDismissRequest = { safetyOpen = false },
            confirmButton = { Button(onClick = { safetyOpen = false }) { Text("Розумію") } },
            title = { Text("Код безпеки") },
            text = {
                Column {
                    Text(safetyNumber.ifEmpty { "Не вдалося обчислити" }, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Порівняйте це число зі співрозмовником голосом або особисто. Якщо числа збігаються — ключі не підмінені. Якщо ні — сервер або мережа могли втрутитися, і чутливе надсилати не варто.",
                        color = SecureColors.TextMute,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
    Column(modifier = Modifier.fillMaxSize().background(SecureColors.Background)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(56.dp)) { Text("←", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold) }
            // Tapping the name area toggles hiding. The same flag drives the subtitle text, the
            // list blur and the reveal overlay.
            Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable { historyHidden = !historyHidden }.padding(horizontal = 2.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The avatar shows the first character of the trimmed name in upper case, for
                // example " anna" gives "A". An empty or all-space name shows "?".
                Surface(modifier = Modifier.size(38.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) { Box(contentAlignment = Alignment.Center) { Text(contact.displayName.trim().firstOrNull()?.uppercase() ?: "?", color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold) } }
                Column { Text(contact.displayName, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium); Text(if (historyHidden) "• історія прихована" else "• $statusText", color = if (historyHidden) SecureColors.TextMute else statusColor, style = MaterialTheme.typography.labelSmall); Text(status, color = SecureColors.TextMute, style = MaterialTheme.typography.labelSmall) }
            }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(42.dp)) { Text("⋮", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Код безпеки") }, onClick = { menuOpen = false; safetyOpen = true })
                    // The rename field is prefilled with the current name, so the user edits from
                    // it rather than from the last typed value.
                    DropdownMenuItem(text = { Text("Перейменувати") }, onClick = { menuOpen = false; newName = contact.displayName; renameOpen = true })
                    DropdownMenuItem(text = { Text("Забрати мене з цього списку") }, onClick = { menuOpen = false; onRevoke() })
                }
            }
        }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The day separator is drawn with a fixed label and does not depend on the message
            // timestamps.
            HorizontalDivider(modifier = Modifier.weight(1f).widthIn(max = 86.dp))
            Text("  Сьогодні  ", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            HorizontalDivider(modifier = Modifier.weight(1f).widthIn(max = 86.dp))
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // A 16 dp blur is applied while history is hidden. The list keeps its scroll state
            // either way.
            LazyColumn(modifier = Modifier.fillMaxSize().blur(if (historyHidden) 16.dp else 0.dp), state = messageListState, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // messageId is the item key, so ids must be unique within the list. LazyColumn
                // rejects duplicate keys.
                items(messages.value, key = { it.messageId }) { item -> MessageBubble(item, if (item.direction == "out") "Ви" else contact.displayName) }
            }
            // The translucent overlay covers the whole list area, and a tap on it only reveals the
            // history; the header tap toggles it back.
            if (historyHidden) Box(modifier = Modifier.matchParentSize().background(SecureColors.Background.copy(alpha = 0.60f)).clickable { historyHidden = false }, contentAlignment = Alignment.Center) { Text("Торкніться, щоб показати", color = SecureColors.TextMute, style = MaterialTheme.typography.labelSmall) }
        }
        HorizontalDivider()
        // The picked emoji token replaces the current selection in the input.
        if (showEmojiPicker) EmojiPicker { id -> val token = EmojiCatalog.token(id); if (token.isNotEmpty()) { val currentInput = input; val start = currentInput.selection.start.coerceIn(0, currentInput.text.length); val end = currentInput.selection.end.coerceIn(0, currentInput.text.length); val text = currentInput.text.substring(0, start) + token + currentInput.text.substring(end); if (text.length <= 4000) { input = TextFieldValue(text, selection = TextRange(start + token.length)); emojiUsageStore.record(id) } } }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { showEmojiPicker = !showEmojiPicker }, modifier = Modifier.size(44.dp)) { Text("☺", color = if (showEmojiPicker) SecureColors.Cyan else SecureColors.TextDim, style = MaterialTheme.typography.titleLarge) }
            // An edit that would pass 4000 characters is dropped whole, and the previous value
            // stays. The visual transformation changes only how tokens are displayed; the stored
            // text keeps the raw tokens.
            TextField(value = input, onValueChange = { if (it.text.length <= 4000) input = it }, modifier = Modifier.weight(1f), placeholder = { Text("Безпечне повідомлення") }, visualTransformation = transformation, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, keyboardType = KeyboardType.Text), maxLines = 4, shape = RoundedCornerShape(30.dp), colors = TextFieldDefaults.colors(focusedTextColor = SecureColors.Text, unfocusedTextColor = SecureColors.Text, focusedContainerColor = SecureColors.SurfaceHigh, unfocusedContainerColor = SecureColors.SurfaceHigh, cursorColor = SecureColors.Cyan, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            Button(onClick = {
                val text = input.text.trim()
                val id = session.send(text)
                if (id != null) { input = TextFieldValue(""); showEmojiPicker = false; scope.launch { sendAndRefresh(history, contact, text, id, messages, sentMessageScrollRequest) } } else status = "Немає з’єднання — повідомлення не надіслано"
                focusManager.clearFocus()
            }, enabled = input.text.isNotBlank()) { Text("Надіслати") }
        }
    }
}
/**
 * Draws one message as a bubble aligned to the sender's side, with the tight corner at the bottom
 * on that side. Incoming bubbles show the sender name and a border. The time and tick line is
 * green only for outgoing messages, since delivery is empty for incoming ones.
 */
@Composable
internal fun MessageBubble(message: StoredMessage, senderName: String) {
    val context = LocalContext.current
    val outgoing = message.direction == "out"
    val alignment = if (outgoing) Alignment.End else Alignment.Start
    val shape = if (outgoing) { RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 4.dp) } else { RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 4.dp, bottomEnd = 20.dp) }
    val textColor = SecureColors.Text
    // The time is formatted in the device's short locale style from the stored millisecond
    // timestamp.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp))
    // "delivered" shows two ticks and "sent" shows one. Any other state on an outgoing message
    // shows the clock.
    val delivery = if (!outgoing) "" else if (message.deliveryState == "delivered") "✓✓" else if (message.deliveryState == "sent") "✓" else "◷"
    // Parsing is cached per plaintext. The predicate lets the parser treat only ids known to the
    // catalog as emoji.
    val lines = remember(message.plaintext) { MessageFormat.parse(message.plaintext) { id -> EmojiCatalog.exists(context, id) } }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = alignment) {
        Box(modifier = Modifier.widthIn(max = 280.dp).clip(shape).then(if (outgoing) Modifier.background(SecureColors.BubbleOutgoing) else Modifier.background(SecureColors.SurfaceHigh)).border(1.dp, if (outgoing) Color.Transparent else SecureColors.Border, shape)) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (!outgoing) Text(senderName, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                lines.forEach { line ->
                    if (line.kind == MessageLineKind.PARAGRAPH) MessageParts(line.parts, textColor)
                    else Row(verticalAlignment = Alignment.Top) { Text(line.marker, modifier = Modifier.width(20.dp), color = textColor, style = MaterialTheme.typography.bodyMedium); MessageParts(line.parts, textColor, modifier = Modifier.weight(1f, fill = false)) }
                }
                Spacer(Modifier.height(3.dp))
                Text("$time  $delivery", modifier = Modifier.align(Alignment.End), color = if (delivery.isNotEmpty()) SecureColors.CryptoGreen else SecureColors.TextMute, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
/**
 * Lays out a line's parts in a FlowRow so long runs wrap. Each emoji bitmap is loaded once per id;
 * when it is null, the textual token is shown instead, in the same colour and style as the text.
 */
@Composable
private fun MessageParts(parts: List<MessagePart>, color: Color, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    FlowRow(modifier = modifier) {
        parts.forEach { part ->
            when (part) {
                is MessagePart.Text -> Text(part.value, color = color, style = MaterialTheme.typography.bodyMedium)
                is MessagePart.Emoji -> { val bitmap = remember(part.id) { EmojiCatalog.bitmap(context, part.id) }; if (bitmap != null) Image(bitmap, null, modifier = Modifier.padding(horizontal = 1.dp).size(18.dp)) else Text(EmojiCatalog.token(part.id), color = color, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
