/*
 * Click handler that puts a CreateRequest.Conv for this project into the shared createReq state,
 * replacing any request still pending.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

internal class OpenConvCreator(
    private val client: HostClient,
    private val p: AGSProject,
    private val mockMode: Boolean,
    private val createReq: MutableState<CreateRequest?>,
) : () -> Unit {
    override fun invoke() {
            createReq.value = CreateRequest.Conv(client, p, mockMode)
    }
}
