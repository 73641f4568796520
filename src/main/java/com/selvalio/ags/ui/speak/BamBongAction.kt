/*
 * Wraps a tap on one bubble as a reusable no-argument function that passes the fixed speaker,
 * scope, playback states, toast state and bubble on to bamBong.
 */
package com.selvalio.ags.ui.speak

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Hành động khi bấm vào một bong bóng.
internal class BamBongAction(
    private val speaker: ReplySpeaker,
    private val scope: CoroutineScope,
    private val bong: LaiXeLogic.Bong,
    private val phatID: MutableState<String?>,
    private val playProgress: MutableFloatState,
    private val toast: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The bubble goes last here, unlike its place in the constructor.
        bamBong(speaker, scope, phatID, playProgress, toast, bong)
    }
}
