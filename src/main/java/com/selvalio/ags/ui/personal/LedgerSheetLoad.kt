/*
 * Forwards its mock flag, Compose state holders, context and nullable session unchanged to
 * loadLedgerSheet, so the caller and loader share the same state objects.
 */
package com.selvalio.ags.ui.personal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.AccountApi

/** Chạy hàm tải của LedgerSheet với các state hiện có. */
internal suspend fun ledgerSheetLoad(
    mockMode: Boolean,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    daysLeft: MutableState<Int?>,
    days: MutableState<Int?>,
    items: MutableState<List<AccountApi.LedgerItem>>,
    ctx: Context,
    session: AGSSession?,
) {
    // daysLeft and days share one type, so swapping them here would still compile; keep this order
    // matched to loadLedgerSheet's parameters.
    loadLedgerSheet(mockMode, loading, err, daysLeft, days, items, ctx, session)
}
