/*
 * Passes the mock flag, the Compose state holders for loading, error, days and items, and the
 * context and session unchanged to ledgerSheetLoad, which does the ledger sheet's first load.
 */
package com.selvalio.ags.ui.personal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.AccountApi

// Runs the ledger sheet's load routine.
internal suspend fun ledgerSheetInitialLoad(
    mockMode: Boolean,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    daysLeft: MutableState<Int?>,
    days: MutableState<Int?>,
    items: MutableState<List<AccountApi.LedgerItem>>,
    ctx: Context,
    session: AGSSession
) {
    ledgerSheetLoad(mockMode, loading, err, daysLeft, days, items, ctx, session)
}
