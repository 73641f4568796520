/*
 * Ends a Compose disposable effect by starting a wellness sync on the IO dispatcher with the
 * context and session given at construction.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WellnessSheetDisposable(private val ctx: Context, private val session: AGSSession) : DisposableEffectResult {
    /**
     * Every dispose call launches a new sync job, and nothing cancels or awaits it.
     */
    override fun dispose() {
        // Closing the sheet starts a background job that outlives the composition.
        @OptIn(DelicateCoroutinesApi::class) GlobalScope.launch(Dispatchers.IO) { syncWellness(ctx, session) }
    }
}
