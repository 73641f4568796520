/*
 * Disposal result for a Compose effect: dispose passes the captured context, machine key, raw
 * name, callback and latest state to MachineGearSheetSaveName.
 */
package com.selvalio.ags.ui.gear

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class MachineGearSheetDisposer(
    private val ctx: Context,
    private val machineKey: String,
    private val rawName: String,
    private val onChanged: () -> Unit,
    private val latestDelegate: State<*>,
) : DisposableEffectResult {
    override fun dispose() { MachineGearSheetSaveName(ctx, machineKey, rawName, onChanged, latestDelegate) }
}
