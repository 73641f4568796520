/*
 * Suspending entry point that passes all thirteen arguments to them unchanged and in the same
 * order, so the caller's own state holders, not copies, reach that call.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun themAction(
    conCho: Int,
    sauStart: Int,
    cloud: AgsvSuaCloud,
    daThem: (Int) -> Unit,
    host: MutableState<AgsvSuaAPI?>,
    chon: MutableState<List<String>>,
    dangThem: MutableState<Boolean>,
    huy: MutableState<Boolean>,
    tb: MutableState<String?>,
    tienK: MutableIntState,
    tienN: MutableIntState,
    sau: MutableIntState,
    hostTat: MutableState<Boolean>
) { them(conCho, sauStart, cloud, daThem, host, chon, dangThem, huy, tb, tienK, tienN, sau, hostTat) }
