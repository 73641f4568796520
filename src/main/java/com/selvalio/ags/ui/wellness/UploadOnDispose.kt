/*
 * Compose dispose result that starts a HealthCloud profile upload on the IO dispatcher when the
 * effect is disposed.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

import com.selvalio.ags.auth.AGSSession

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private class UploadOnDispose(private val ctx: Context, private val session: AGSSession) : DisposableEffectResult {
    /**
     * Launched in GlobalScope, so the upload outlives the composition; runCatching drops any
     * upload failure without reporting it.
     */
    override fun dispose() { GlobalScope.launch(Dispatchers.IO) { runCatching { HealthCloud(ctx, session).uploadProfile() } } }
}
