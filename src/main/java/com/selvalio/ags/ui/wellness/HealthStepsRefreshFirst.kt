/*
 * Holds a context, the seedMock flag, the load and snapshot states and a permission launcher, and
 * forwards them as one suspend call to healthStepsScreenRefresh.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** First refresh lambda used by HealthStepsScreen. */
internal class HealthStepsRefreshFirst(
    private val ctx: Context,
    private val seedMock: Boolean,
    private val state: MutableState<Load>,
    private val snap: MutableState<HealthConnectBridge.Snapshot?>,
    private val permLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) {
    /**
     * Being a suspend operator, an instance is called like a function from a coroutine, and each
     * call reuses the same captured values.
     */
    suspend operator fun invoke() {
        healthStepsScreenRefresh(
            ctx = ctx,
            seedMock = seedMock,
            state = state,
            snap = snap,
            permLauncher = permLauncher,
        )
    }
}
