/*
 * Turns a MutableState into a String callback; each call overwrites xemText with the given text.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

internal class PromptSetXemText(
    private val xemText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        xemText.value = it
    }
}
