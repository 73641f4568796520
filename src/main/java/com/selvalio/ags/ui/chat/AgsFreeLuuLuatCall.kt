/*
 * Holds the inputs of the suspend function luuLuat, mostly Compose MutableState holders, so it can
 * later be run as a call with no arguments.
 */
package com.selvalio.ags.ui.chat

class AgsFreeLuuLuatCall(
    private val mau: androidx.compose.runtime.MutableState<String>,
    private val khongHoa: androidx.compose.runtime.MutableState<Boolean>,
    private val laRegex: androidx.compose.runtime.MutableState<Boolean>,
    private val dangSua: androidx.compose.runtime.MutableState<String>,
    private val client: com.selvalio.ags.net.HostClient,
    private val hienForm: androidx.compose.runtime.MutableState<Boolean>,
    private val loi: androidx.compose.runtime.MutableState<String>,
    private val debugSeed: Boolean,
    private val heThong: androidx.compose.runtime.MutableState<List<String>>,
    private val ds: androidx.compose.runtime.MutableState<List<AgsFreeLuat>>
) {
    /**
     * Passes every field on unchanged, so luuLuat works on the very state holders given at
     * construction; it has to be called from a coroutine.
     */
    suspend operator fun invoke() { luuLuat(mau, khongHoa, laRegex, dangSua, client, hienForm, loi, debugSeed, heThong, ds) }
}
