package com.selvalio.ags.data

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.selvalio.ags.auth.AGSSession

// ── Composable helpers ────────────────────────────────────────────────────

/** A project/session avatar: the icon when loaded, else `fallback`. */
@Composable
fun AvatarOr(key: String, size: Dp, fallback: @Composable () -> Unit) {
    // Collected as state, so the avatar recomposes and swaps from fallback to image once its key
    // appears.
    val map by AGSIcons.images.collectAsState()
    val bmp = map[key]
    if (bmp != null) {
        Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        fallback()
    }
}

/** Loads the icons again whenever the sign-in state changes. */
@Composable
fun LoadAGSIcons(session: AGSSession) {
    // Read during composition because the effect block cannot call composables.
    val ctx = LocalContext.current
    val signed = session.isSignedIn()
    // Keyed on the sign-in flag, so loading restarts only when that flag flips, not on every
    // recomposition; a running load is cancelled when it does.
    androidx.compose.runtime.LaunchedEffect(signed) { AGSIcons.load(session, ctx) }
}
