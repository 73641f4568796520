/*
 * Holds the state holders, client, convId and flag that napThuTu takes, so it can be run later as
 * a suspend call with no arguments.
 */
package com.selvalio.ags.ui.chat

class AgsFreeNapThuTuCall(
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
     * Arguments go in constructor order, and unlike the luuThuTu call no list is supplied.
     */
    suspend operator fun invoke() { napThuTu(debugSeed, convId, thuTu, hoTroPlaylist, playlists, chonThem, loiTT, client) }
}
