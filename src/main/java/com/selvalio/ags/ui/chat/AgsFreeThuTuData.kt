/*
 * Immutable bundle holding the hoTroPlaylist flag, the thuTu item list and the playlist options.
 */
package com.selvalio.ags.ui.chat

data class AgsFreeThuTuData(
    val hoTroPlaylist: Boolean,
    val thuTu: List<AgsFreeTangItem>,
    val playlists: List<AgsFreePlaylistOption>,
)
