/*
 * Shows an emoji picker: a scrollable row of group tabs above a fixed-height grid of emoji images,
 * and tapping a loaded image reports its id through onPick. EmojiCatalog supplies the ids, groups
 * and bitmaps, while EmojiUsageStore supplies the frequently used list, which gets its own tab
 * only when it is non-empty. The selected tab is local state, and the grid contents are derived
 * from it on every recomposition.
 */
package ua.sybetix.securechat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun EmojiPicker(modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the store and catalog lists are built once per context rather than on
    // each recomposition.
    val usage = remember(context) { EmojiUsageStore(context) }
    val emojis = remember(context) { EmojiCatalog.ids(context) }
    val groups = remember(emojis) { EmojiCatalog.groups(context) }
    // Read only when emojis changes, so the frequent list stays fixed while the picker remains on
    // screen.
    val top = remember(emojis) { usage.frequent() }
    // Starts on the frequent tab when it has entries, otherwise on the first catalog group; keying
    // on emojis resets the selection whenever the id list changes.
    var activeGroup by remember(emojis) { mutableStateOf(if (top.isEmpty()) groups.firstOrNull().orEmpty() else "frequent") }
    // The frequent tab keeps the store's order, while a group tab keeps catalog order by filtering
    // the full list through groupOf.
    val visible = if (activeGroup == "frequent") top else emojis.filter { EmojiCatalog.groupOf(it) == activeGroup }

    Column(
        modifier = modifier.fillMaxWidth().background(SecureColors.BackgroundSoft),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown only when top is non-empty, which matches the default chosen for activeGroup.
            if (top.isNotEmpty()) {
                item { EmojiTab("Часто", activeGroup == "frequent") { activeGroup = "frequent" } }
            }
            items(groups.size) { index ->
                val group = groups[index]
                EmojiTab(groupLabel(group), activeGroup == group) { activeGroup = group }
            }
        }
        // Adaptive fits as many 44dp columns as the width allows; 196dp equals four 44dp rows plus
        // three 4dp gaps and 8dp of vertical padding, and the remaining rows scroll inside the
        // grid.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(44.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(196.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Ids serve as lazy keys, so any duplicate id in visible would make the grid throw.
            items(visible, key = { it }) { emojiName ->
                val emojiBitmap = remember(emojiName) { EmojiCatalog.bitmap(context, emojiName) }
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = emojiBitmap != null) { onPick(emojiName) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (emojiBitmap != null) {
                        Image(
                            bitmap = emojiBitmap,
                            contentDescription = "Емодзі $emojiName",
                            modifier = Modifier.size(30.dp),
                        )
                    } else {
                        Text("?", color = SecureColors.TextMute)
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped tab; the active tab gets a violet fill and a stronger violet border, and the
 * whole pill is clickable.
 */
@Composable
private fun EmojiTab(label: String, active: Boolean, onPick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (active) SecureColors.Violet.copy(alpha = 0.22f) else SecureColors.SurfaceHigh)
            .border(1.dp, if (active) SecureColors.Violet.copy(alpha = 0.65f) else SecureColors.Border, RoundedCornerShape(50))
            .clickable { onPick() }
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            color = if (active) SecureColors.Text else SecureColors.TextMute,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Four known group keys get readable labels, and any other key is shown as it stands.
 */
private fun groupLabel(group: String): String = when (group) {
    "0" -> "Обличчя"
    "1" -> "Люди"
    "5" -> "Символи"
    "6" -> "Інше"
    else -> group
}
