/*
 * Clears cached quick-note media by delegating to QuickNoteMedia.clean with the given context.
 */
package com.selvalio.ags.ui.view

private fun cleanMediaCache(ctx: android.content.Context) {
    com.selvalio.ags.net.QuickNoteMedia.clean(ctx)
}
