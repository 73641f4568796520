package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.net.QuickNoteMedia

// Runs the quick-note media cleanup with its default parameters.
private suspend fun cleanQuickNoteMedia(ctx: Context) {
    // Suspends until the cleanup finishes; any exception it throws reaches the caller.
    QuickNoteMedia.clean(ctx)
}
