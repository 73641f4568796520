/*
 * Writes a fetched ask setting and its UI description into two Compose states; AskUiLoader runs
 * this on the main dispatcher.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope

internal class AskStateUpdate(private val on: Boolean, private val ui: HostClient.AskUI, private val askOn: MutableState<Boolean>, private val askUI: MutableState<HostClient.AskUI?>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        askOn.value = on
        askUI.value = ui
    }
}
