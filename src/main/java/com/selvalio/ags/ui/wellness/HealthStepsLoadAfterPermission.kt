/*
 * Packages a call to loadInto as a suspend callable object, holding the context, seedMock flag and
 * the two Compose states it writes.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.MutableState

/** Load-after-permission lambda used by HealthStepsScreen. */
internal class HealthStepsLoadAfterPermission(
    private val ctx: Context,
    private val seedMock: Boolean,
    private val state: MutableState<Load>,
    private val snap: MutableState<HealthConnectBridge.Snapshot?>,
) {
    /**
     * Each call hands loadInto setters that write straight into the load state and the snapshot
     * state.
     */
    suspend operator fun invoke() {
        loadInto(
            { state.value = it },
            { snap.value = it },
            ctx,
            seedMock,
        )
    }
}
