/*
 * Renders a gear-sheet row where the user picks one of the remaining options from a dropdown and
 * submits it with a plus button, or shows a plain "all added" line when none are left. The picked
 * key lives in the caller's chonThem state and the menu's open flag lives in menuThemMo. Dropdown
 * items write both states, and the label reads the key back on recomposition. The button passes
 * the resolved key, the other shared states, the scope and the client to submitGearChoice.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.CoroutineScope

/**
 * Hàng chọn thêm trong gear sheet: dropdown các lựa chọn còn lại và nút ➕ để thêm lựa chọn đang hiện.
 * Khi không còn lựa chọn nào thì chỉ hiện dòng "Đã thêm hết".
 */
@Composable
private fun gearSheetOptions(
    opts: List<Pair<String, String>>, chonThem: MutableState<String>,
    scope: CoroutineScope, debugSeed: Boolean,
    convId: String, client: HostClient,
    menuThemMo: MutableState<Boolean>,
    thuTu: MutableState<Int>, hoTroPlaylist: MutableState<Boolean>, playlists: MutableState<List<PlaylistDto>>,
    loiTT: MutableState<String?>,
) {
    // The early return on an empty list guarantees that the opts.first() calls below never throw.
    if (opts.isEmpty()) { Text("Đã thêm hết", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, modifier = Modifier.padding(14.dp)); return }
    // Tên hiện tại của lựa chọn.
    val currentVal = chonThem.value.let { v -> if (opts.any { it.first == v }) v else opts.first().first }
    // The label comes from the resolved key. For example, if chonThem holds "x" and opts is
    // [("a","A"),("b","B")], the key falls back to "a" and the label becomes "A".
    val currentLabel = opts.firstOrNull { it.first == currentVal }?.second ?: opts.first().second
    // Hàng = [dropdown lựa chọn][➕]. `weight(1f)` → nút ➕ không bị đẩy khỏi bề ngang.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Box anchors the DropdownMenu at the label's top-start corner.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // clickable comes before padding, so the padded area also opens the menu. A single
            // line with ellipsis keeps a long label from growing the row.
            Text(currentLabel, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.08f)).clickable { menuThemMo.value = true }.padding(horizontal = 12.dp, vertical = 10.dp)
                    .testTag("dropdown-them-tang-ags-free"))
            // Dismissing only closes the menu and leaves the stored choice unchanged.
            DropdownMenu(expanded = menuThemMo.value, onDismissRequest = { menuThemMo.value = false }) {
                // Picking an item stores its key and closes the menu in one click.
                opts.forEach { (v, l) -> DropdownMenuItem(text = { Text(l) }, onClick = { chonThem.value = v; menuThemMo.value = false }) }
            }
        }
        // The button submits currentVal rather than chonThem.value, so a stale stored key still
        // submits the option shown on screen.
        Button(
            onClick = { submitGearChoice(currentVal, scope, thuTu, debugSeed, convId, hoTroPlaylist, playlists, chonThem, loiTT, client) },
            modifier = Modifier.testTag("nut-cong-them-tang-ags-free"),
            colors = ButtonDefaults.buttonColors(containerColor = AgsColors.blue),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text("➕")
        }
    }
}
