package com.selvalio.ags.ui.personal

import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

// Refreshes the signed-in user's info and reports it with a toast.
internal suspend fun personalTabRefresh(
    session: AGSSession,
    refreshing: MutableState<Boolean>,
    toast: MutableState<String?>
) {
    refreshing.value = true
    // Signed-out users get no refresh and no toast. The flag is still reset below.
    if (session.isSignedIn()) {
        session.refreshMe(true)
        toast.value = "Đã làm mới thông tin"
    }
    refreshing.value = false
}
