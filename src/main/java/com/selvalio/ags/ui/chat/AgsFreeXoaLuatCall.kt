/*
 * Captures one AgsFreeLuat along with the client and state that xoaLuat needs, so the call can run
 * later without arguments.
 */
package com.selvalio.ags.ui.chat

class AgsFreeXoaLuatCall(
    private val luat: AgsFreeLuat,
    private val client: com.selvalio.ags.net.HostClient,
    private val debugSeed: Boolean,
    private val heThong: androidx.compose.runtime.MutableState<List<String>>,
    private val ds: androidx.compose.runtime.MutableState<List<AgsFreeLuat>>
) {
    /**
     * Only the id of luat reaches xoaLuat.
     */
    suspend operator fun invoke() { xoaLuat(client, debugSeed, heThong, ds, luat.id) }
}
