/*
 * Forwards the task moi and flag v to agscodePatchBung on the client.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient

suspend fun setBungTreeTask(c: HostClient, moi: AgsCodeTask, v: Boolean) {
    c.agscodePatchBung(moi, v)
}
