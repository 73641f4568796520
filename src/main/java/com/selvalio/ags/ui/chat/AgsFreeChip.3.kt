package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Compose state accessors for the gear sheet, the ordering helper that applies loaded
// settings to the state, and the loader that fetches the luat list from the host.

private fun MutableIntState.getTab(): Int = intValue

private fun MutableIntState.setTab(value: Int) {
    intValue = value
}

private fun MutableState<String>.getMau(): String = value

private fun MutableState<String>.setMau(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getKhongHoa(): Boolean = value

private fun MutableState<Boolean>.setKhongHoa(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getLaRegex(): Boolean = value

private fun MutableState<Boolean>.setLaRegex(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getDangSua(): String = value

private fun MutableState<String>.setDangSua(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getHienForm(): Boolean = value

private fun MutableState<Boolean>.setHienForm(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getLoi(): String = value

internal fun MutableState<String>.setLoi(value: String) {
    this.value = value
}

private fun MutableState<List<AgsFreeLuat>>.getDs(): List<AgsFreeLuat> = value

private fun MutableState<List<AgsFreeLuat>>.setDs(value: List<AgsFreeLuat>) {
    this.value = value
}

private fun MutableState<List<String>>.getHeThong(): List<String> = value

private fun MutableState<List<String>>.setHeThong(value: List<String>) {
    this.value = value
}

private fun MutableState<List<AgsFreeTangItem>>.getThuTu(): List<AgsFreeTangItem> = value

private fun MutableState<List<AgsFreeTangItem>>.setThuTu(value: List<AgsFreeTangItem>) {
    this.value = value
}

private fun MutableState<List<AgsFreePlaylistOption>>.getPlaylists(): List<AgsFreePlaylistOption> =
    value

private fun MutableState<List<AgsFreePlaylistOption>>.setPlaylists(value: List<AgsFreePlaylistOption>) {
    this.value = value
}

private fun MutableState<Boolean>.getHoTroPlaylist(): Boolean = value

private fun MutableState<Boolean>.setHoTroPlaylist(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getChonThem(): String = value

private fun MutableState<String>.setChonThem(value: String) {
    this.value = value
}

private fun MutableState<String>.getLoiTT(): String = value

private fun MutableState<String>.setLoiTT(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getMenuThemMo(): Boolean = value

private fun MutableState<Boolean>.setMenuThemMo(value: Boolean) {
    this.value = value
}

/**
 * Copies loaded order data into the sheet state and then checks that the selected add-option is
 * still valid.
 */
private fun applyThuTu(
    hoTroPlaylist: MutableState<Boolean>,
    thuTu: MutableState<List<AgsFreeTangItem>>,
    playlists: MutableState<List<AgsFreePlaylistOption>>,
    chonThem: MutableState<String>,
    data: AgsFreeThuTuData,
) {
    hoTroPlaylist.setHoTroPlaylist(data.hoTroPlaylist)
    // An empty order from the host never clears the list already held; only a non-empty one
    // replaces it.
    if (data.thuTu.isNotEmpty()) {
        thuTu.setThuTu(data.thuTu)
    }
    playlists.setPlaylists(data.playlists)
    // The options are built from the state just written, so the support flag, order and playlists
    // must all be set before this call.
    val opts = AgsFreeParsers.tuyChonThem(
        thuTu.getThuTu(),
        hoTroPlaylist.getHoTroPlaylist(),
        playlists.getPlaylists(),
    )
    // Keep the current choice only if it is still offered; otherwise fall back to the first option.
    if (opts.none { it.first == chonThem.getChonThem() }) {
        // With no options at all, the choice becomes the empty string.
        chonThem.setChonThem(opts.firstOrNull()?.first ?: "")
    }
}

private suspend fun loadLuat(
    debugSeed: Boolean,
    client: HostClient,
    heThong: MutableState<List<String>>,
    ds: MutableState<List<AgsFreeLuat>>,
) {
    // In debug-seed mode nothing is fetched, so whatever was seeded into heThong and ds stays as
    // it is.
    if (debugSeed) {
        return
    }
    val raw = withContext(Dispatchers.IO) {
        // Any throwable from the request becomes null here instead of propagating, and parseLuat
        // still runs with that null.
        runCatching { client.rawGet("api/ags-free/luat") }.getOrNull()
    }
    val (ht, list) = AgsFreeParsers.parseLuat(raw)
    // These writes run after withContext returns, on the caller's dispatcher rather than on IO.
    heThong.setHeThong(ht)
    ds.setDs(list)
}
