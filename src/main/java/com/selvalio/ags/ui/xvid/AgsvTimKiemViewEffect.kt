/*
 * Hands its eleven arguments, unchanged and in declared order, to AgsvTimKiemViewTim and returns
 * once that suspending call completes.
 */
package com.selvalio.ags.ui.xvid

internal suspend fun AgsvTimKiemViewEffect(
    m: AgsvSuaCloud,
    q: androidx.compose.runtime.MutableState<String>,
    dangTim: androidx.compose.runtime.MutableState<Boolean>,
    tb: androidx.compose.runtime.MutableState<String>,
    hostTat: androidx.compose.runtime.MutableState<Boolean>,
    ds: androidx.compose.runtime.MutableState<List<AgsvKQTim>>,
    host: androidx.compose.runtime.MutableState<AgsvSuaAPI>,
    loaiVideo: androidx.compose.runtime.MutableState<Boolean>,
    ghiChu: androidx.compose.runtime.MutableState<List<String>>,
    chon: androidx.compose.runtime.MutableState<List<String>>,
    thumbs: androidx.compose.runtime.MutableState<Map<String, android.graphics.Bitmap>>,
    
) {
     // Ten of the arguments are MutableState holders shared by reference, so any values the callee
     // writes into them, such as ds or thumbs, are seen by whoever holds the same state.
     AgsvTimKiemViewTim(m, q, dangTim, tb, hostTat, ds, host, loaiVideo, ghiChu, chon, thumbs,)
}
