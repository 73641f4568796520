/*
 * Clears BugReport's captured screen, then sets composing to false, when the effect is disposed.
 */
package com.selvalio.ags.ui.diag

import androidx.compose.runtime.DisposableEffectResult

class ReportDisposer : DisposableEffectResult {
    override fun dispose() {
        BugReport.clearScreen()
        BugReport.composing = false
    }
}
