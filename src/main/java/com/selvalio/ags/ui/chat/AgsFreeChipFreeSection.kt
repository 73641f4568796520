/*
 * Helpers for a chip picker in a chat sheet, plus a section layout. selectChipValue stores the
 * picked value and then closes the menu. addChipAndLoad turns the picked value into a new item
 * appended to the current list. It then launches loadAgsFreeGearSheet with that list and the
 * shared state holders. FreeSection lays out a dimmed title above a rounded dark card that hosts
 * its rows.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Nền tối cố định cho card trong sheet
private val SheetCardBg = Color(0xFF1C1C1E)

private fun selectChipValue(
    v: String,
    chonThem: MutableState<String>,
    menuThemMo: MutableState<Boolean>,
) {
    setChonThem(chonThem, v)
    setMenuThemMo(menuThemMo, false)
}

private fun addChipAndLoad(
    currentVal: String,
    scope: CoroutineScope,
    thuTu: MutableState<List<AgsFreeTangItem>>,
    debugSeed: Boolean,
    convId: String,
    hoTroPlaylist: MutableState<HttpHoTroPlaylist?>,
    playlists: MutableState<List<HttpChatPlaylist>>,
    chonThem: MutableState<String>,
    loiTT: MutableState<String>,
    client: HostClient,
) {
    // The new list is built from the items read from thuTu, so thuTu itself is not changed here;
    // the extended list goes only to the loader.
    val next = thuTuItems(thuTu).toMutableList()
    // For example, "pl:42" adds item ("pl", "42", "Playlist AGS LLM/42"). Any value that is
    // neither "paid" nor "pl:"-prefixed adds nothing, but the sheet is still reloaded.
    when {
        currentVal == "paid" -> next.add(
            AgsFreeTangItem("paid", "", "Model trả phí của Agent"),
        )
        currentVal.startsWith("pl:") -> {
            val pid = currentVal.removePrefix("pl:")
            next.add(AgsFreeTangItem("pl", pid, "Playlist AGS LLM/$pid"))
        }
    }
    // Loading runs in the coroutine, so this function returns before the sheet is reloaded.
    scope.launch {
        loadAgsFreeGearSheet(
            danhSachX = next,
            debugSeed = debugSeed,
            convId = convId,
            thuTu = thuTu,
            hoTroPlaylist = hoTroPlaylist,
            playlists = playlists,
            chonThem = chonThem,
            loiTT = loiTT,
            client = client,
        )
    }
}

/** Một khối trong sheet: header chữ mờ trên + card nền tối bo tròn chứa các hàng. */
@Composable
private fun FreeSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
        )
        // clip comes before background so the dark fill follows the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SheetCardBg),
        ) { content() }
    }
}
