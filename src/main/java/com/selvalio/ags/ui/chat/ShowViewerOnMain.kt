/*
 * Sets showViewer to true; catchUpQueue calls it on the main dispatcher.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

suspend fun showViewerOnMain(showViewer: MutableState<Boolean>) {
    showViewer.value = true
}
