/*
 * Passes the task and flag v to the client's agscodePatchBung.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient

suspend fun setBungTreeOkTask(c: HostClient, t: AgsCodeTask, v: Boolean) {
    c.agscodePatchBung(t, v)
}
