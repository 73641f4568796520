/*
 * Copies a file's http link: a share URL fetched on the IO dispatcher wins, else an http path as
 * is, else a public REST URL; success gives a long-press haptic, failure a toast.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dựng link http của tệp (ưu tiên link chia sẻ, dự phòng rest url công khai) rồi copy. */
internal suspend fun copyFileLink(http: String?, ctx: Context, haptic: HapticFeedback, onToast: (String) -> Unit, session: AGSSession, target: ConvTarget) {
    // Example: "/data/a.pdf" gives "a.pdf"; a null path gives an empty name, which is still sent
    // to the share lookup.
    val fileName = http?.substringAfterLast('/') ?: ""
    val shared = withContext(Dispatchers.IO) { fetchShareUrl(ctx, session, target, fileName) }
    val link = when {
        !shared.isNullOrBlank() -> shared
        http == null -> null
        http.startsWith("http") -> http
        else -> try { HostClient(ctx, session, target).restUrlPublic(http.removePrefix("/")) } catch (e: Throwable) { null }
    }
    if (!link.isNullOrBlank()) { copyText(ctx, link); haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
    else onToast("Không dựng được link http cho tệp này")
}
