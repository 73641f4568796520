/*
 * Sets showViewer to true so the viewer is shown.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowViewerTask(
    private val showViewer: MutableState<Boolean>
) {
    fun run() {
        showViewer.value = true
    }
}
