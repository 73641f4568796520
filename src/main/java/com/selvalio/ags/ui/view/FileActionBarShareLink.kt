package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve a shareable http link for `http` (the file's http path or a full URL) and copy it to the
 * clipboard. Prefers the host's shared URL for the file name, falls back to a full `http` value
 * or to the locally-built restUrlPublic.
 */
suspend fun FileActionBarShareLink(
    http: String?,
    ctx: Context,
    haptic: HapticFeedback,
    onToast: (String) -> Unit,
    session: AGSSession,
    target: ConvTarget,
) {
    // Null http yields an empty name, which is still looked up. For example, "/docs/a.pdf" gives
    // "a.pdf".
    val name = http?.substringAfterLast('/').orEmpty()
    val signed = withContext(Dispatchers.IO) {
        // A failed or blank shared-URL lookup falls through to the http-based fallbacks.
        runCatching { fetchShareUrl(ctx, session, target, name) }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }
    val link = signed
        ?: http?.let { h ->
            if (h.startsWith("http")) {
                h
            } else {
                // Relative path: the leading slash is stripped first. A failure here ends in the
                // toast.
                runCatching { HostClient(ctx, session, target).restUrlPublic(h.removePrefix("/")) }.getOrNull()
            }
        }
    // Nothing is copied unless some non-blank link was found.
    if (!link.isNullOrBlank()) {
        copyText(ctx, link)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    } else {
        onToast("Không dựng được link http cho tệp này")
    }
}
