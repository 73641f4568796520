package com.selvalio.ags.ui.personal

import com.selvalio.ags.auth.AGSSession

// Refreshes the signed-in user's info and reports it with a toast.
internal suspend fun refreshProfile(
    session: AGSSession,
    refreshing: (Boolean) -> Unit,
    toast: (String) -> Unit,
) {
    refreshing(true)
    // Signed-out users get no refresh and no toast. The flag is still reset below.
    if (session.isSignedIn()) {
        session.refreshMe(true)
        toast("Đã làm mới thông tin")
    }
    refreshing(false)
}
