/*
 * Fetches the ledger page that follows the last shown item, using its createdTs as the cursor, and
 * merges the result into the shared items state.
 */
package com.selvalio.ags.ui.personal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.AccountApi

// Appends the next page of the ledger from the last item's timestamp.
internal suspend fun ledgerSheetLoadMore(
    ctx: Context,
    session: AGSSession,
    last: AccountApi.LedgerItem,
    items: MutableState<List<AccountApi.LedgerItem>>,
    err: MutableState<String?>,
    loadingMore: MutableState<Boolean>
) {
    runCatching { AccountApi.ledger(ctx, session, last.createdTs) }
        .onSuccess { res ->
            val existing = items.value
            val seen = existing.map { it.id }.toSet()
            // Fetched items whose id is already listed are dropped, so ids 1,2,3 plus a fetched
            // 3,4 give 1,2,3,4.
            items.value = existing + res.items.filter { it.id !in seen }
        }
        .onFailure { err.value = it.message }
    // This runs after both success and failure, because runCatching catches the error.
    loadingMore.value = false
}
