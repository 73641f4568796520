package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ConfirmPromptSource {

    /** Default prompt text. */
    const val CUNG =
        "Diễn giải lại những gì bạn hiểu để tôi xác nhận. " +
            "Và dùng ags form để hỏi tôi những gì bạn chưa chắc chắn chứ không tự đoán mò"

    const val KEY = "ags.confirmPrompt"
    private const val PREFS = "ags.native"

    /**
     * Picks the first non-blank of the network value and the saved value,
     * falling back to the default prompt.
     */
    fun chon(mang: String?, daLuu: String?): String =
        when {
            !mang.isNullOrBlank() -> mang
            !daLuu.isNullOrBlank() -> daLuu
            else -> CUNG
        }

    /** The current prompt: saved/cached value or the default. */
    fun hienTai(ctx: Context): String {
        val da = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // With no network value, this yields the saved prompt if non-blank, otherwise CUNG.
        return chon(null, da)
    }

    /** Fetches the prompt from the server; on failure or a non-200 reply the cache is left untouched. */
    suspend fun lamMoi(ctx: Context, session: AGSSession) {
        val app = ctx.applicationContext
        val mang = withContext(Dispatchers.IO) {
            runCatching {
                val url = AGSAuthConfig.endpoint(app, "api/app/prompts/ags_confirm")
                val req = session.http.authorizedBuilder(url).get().build()
                // The derived client keeps the session client's setup but uses 15-second timeouts
                // for this request only.
                val client = session.http.client.newBuilder()
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code == 200) resp.body?.string() else null
                }
            }.getOrNull()
        } ?: return
        val mangUse = chon(mang, null)
        // Only a non-blank reply equals chon's result, so a blank body never overwrites the saved
        // prompt.
        if (mangUse == mang) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mangUse).apply()
        }
    }
}
