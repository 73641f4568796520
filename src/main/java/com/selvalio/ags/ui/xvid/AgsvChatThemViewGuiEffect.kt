/*
 * Passes each of its nine arguments, unchanged and in declared order, to AgsvChatThemViewGui and
 * returns Unit once that call finishes.
 */
package com.selvalio.ags.ui.xvid

import android.net.Uri

internal suspend fun AgsvChatThemViewGuiEffect(
    conCho: Int,
    chonNhieu: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<Uri>>,
    chonMot: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    cau: androidx.compose.runtime.MutableState<String>,
    tb: androidx.compose.runtime.MutableState<String>,
    cho: androidx.compose.runtime.MutableState<AgsvChatLenh.ThemAnh>,
    m: AgsvSuaCloud,
    sau0: Int,
    dang: androidx.compose.runtime.MutableState<Boolean>,
    
) {
     // Being suspend, this can only run inside a coroutine, and it stays suspended for as long as
     // the callee does.
     AgsvChatThemViewGui(conCho, chonNhieu, chonMot, cau, tb, cho, m, sau0, dang,)
}
