/*
 * Captures one SosDB.Tin and, when invoked, passes it together with sosHist to
 * promptHistorySheetSetSosHist.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

/** Đặt sosHist thành `tin`. */
class PromptSosHistReset(
    private val tin: SosDB.Tin,
    private val sosHist: MutableState<SosDB.Tin?>
) : Function0<Unit> {
    override fun invoke() {
        promptHistorySheetSetSosHist(sosHist, tin)
    }
}
