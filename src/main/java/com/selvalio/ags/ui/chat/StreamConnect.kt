/*
 * Suspend lambda that connects the given ConvStream when it runs inside a coroutine.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.ConvStream

import kotlinx.coroutines.CoroutineScope

internal class StreamConnect(private val stream: ConvStream) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        stream.connect()
    }
}
