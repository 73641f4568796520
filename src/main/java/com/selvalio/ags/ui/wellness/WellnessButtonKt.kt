/*
 * Wraps each Compose state holder of the wellness sheet in a pair of plain functions, one to read
 * and one to write, so callers get and set a value through a named function instead of touching
 * the holder's value property directly. Every write lands in Compose snapshot state, so
 * composables that read the same holder recompose afterwards. The last function passes a Health
 * Connect permission result on to handleHealthPermissionResult inside a coroutine scope supplied
 * by the caller.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read and write accessors for the wellness sheet's state holders.

fun readPermTick(state: MutableState<Int>): Int = state.value

/**
 * Only assigns the holder; the caller chooses the number, and any composable that read this holder
 * is invalidated by the change.
 */
fun writePermTick(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readConfig(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfig(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHealthSteps(state: MutableState<Boolean>): Boolean = state.value

private fun writeHealthSteps(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWalksLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun writeWalksLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readReplyTick(state: MutableIntState): Int = state.intValue

/**
 * Uses intValue on MutableIntState, which stores a primitive Int, so reading and writing this tick
 * does not box the number the way MutableState<Int> does.
 */
fun writeReplyTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readNote(state: MutableState<String>): String = state.value

fun writeNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPanel(state: MutableState<HealthSource>): HealthSource = state.value

private fun writePanel(state: MutableState<HealthSource>, source: HealthSource) {
    state.value = source
}

fun readViewDay(state: MutableState<String>): String = state.value

private fun writeViewDay(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSentFlash(state: MutableState<String>): String = state.value

fun writeSentFlash(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readRankInfo(state: MutableState<HealthCloud.RankInfo>): HealthCloud.RankInfo = state.value

fun writeRankInfo(state: MutableState<HealthCloud.RankInfo>, info: HealthCloud.RankInfo) {
    state.value = info
}

private fun readConsent(state: MutableState<Boolean>): Boolean = state.value

private fun writeConsent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAskConsent(state: MutableState<Boolean>): Boolean = state.value

private fun writeAskConsent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readHcNeedPerm(state: MutableState<Boolean>): Boolean = state.value

fun writeHcNeedPerm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Handles the Health Connect permission result by launching the follow-up work in disableScope.
private fun onHcPermResult(
    disableScope: CoroutineScope,
    ctx: Context,
    hcNeedPerm: MutableState<Boolean>,
    permTick: MutableState<Int>,
    granted: Set<*>
) {
    // launch returns at once, so this function finishes before handleHealthPermissionResult does,
    // and the work stops if disableScope is cancelled first.
    disableScope.launch {
        handleHealthPermissionResult(ctx, hcNeedPerm, permTick)
    }
}
