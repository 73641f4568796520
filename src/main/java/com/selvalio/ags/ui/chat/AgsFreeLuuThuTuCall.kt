/*
 * Binds a list next to the state holders, client, convId and flag that luuThuTu needs, so that
 * call can be made later with no arguments.
 */
package com.selvalio.ags.ui.chat

class AgsFreeLuuThuTuCall(
    private val next: List<AgsFreeTangItem>,
    private val debugSeed: Boolean,
    private val convId: String,
    private val thuTu: androidx.compose.runtime.MutableState<List<AgsFreeTangItem>>,
    private val hoTroPlaylist: androidx.compose.runtime.MutableState<Boolean>,
    private val playlists: androidx.compose.runtime.MutableState<List<AgsFreePlaylistOption>>,
    private val chonThem: androidx.compose.runtime.MutableState<String>,
    private val loiTT: androidx.compose.runtime.MutableState<String>,
    private val client: com.selvalio.ags.net.HostClient
) {
    /**
     * next is the first constructor parameter but is passed last here, matching where luuThuTu
     * takes it.
     */
    suspend operator fun invoke() { luuThuTu(debugSeed, convId, thuTu, hoTroPlaylist, playlists, chonThem, loiTT, client, next) }
}
