package com.selvalio.ags.ui.chat

import com.selvalio.ags.net.HostClient

// Lưu thứ tự cascade mới `next` qua luuThuTu của AgsFreeGearSheet.
suspend fun agsFreeLuuThuTuA(
    next: List<AgsFreeTangItem>, debugSeed: Boolean, convId: String,
    thuTu: androidx.compose.runtime.MutableState<List<AgsFreeTangItem>>,
    hoTroPlaylist: androidx.compose.runtime.MutableState<Boolean>,
    playlists: androidx.compose.runtime.MutableState<List<AgsFreePlaylistOption>>,
    chonThem: androidx.compose.runtime.MutableState<String>,
    loiTT: androidx.compose.runtime.MutableState<String>,
    client: HostClient,
) = agsFreeGearSheetLuuThuTu(
    debugSeed,
    convId,
    thuTu,
    hoTroPlaylist,
    playlists,
    chonThem,
    loiTT,
    client,
    next,
)
