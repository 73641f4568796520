package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lưu một rule (tạo mới, hoặc sửa nếu đã chọn để sửa), rồi nạp lại danh sách. */
private suspend fun AgsFreeGearSheetluuLuat(
    mau: MutableState<String>,
    khongHoa: MutableState<Boolean>,
    laRegex: MutableState<Boolean>,
    dangSua: MutableState<String?>,
    client: HostClient,
    hienForm: MutableState<Boolean>,
    loi: MutableState<String>,
    debug: Boolean,
    heThong: MutableState<List<String>>,
    ds: MutableState<List<AgsFreeLuat>>,
) {
    val body = JSONObject()
        .put("mau", mau.value)
        .put("khong_hoa_thuong", khongHoa.value)
        .put("la_regex", laRegex.value)
    dangSua.value?.let { body.put("id", it) }
    // A null dangSua means a new rule, so no id is sent and the create endpoint is used.
    val path = if (dangSua.value == null) "api/ags-free/luat" else "api/ags-free/luat/sua"
    try {
        val raw = withContext(Dispatchers.IO) { client.rawPost(path, body.toString()) }
        // Hiện cảnh báo nếu có, rồi reset form về trạng thái tạo mới.
        val canhBao = runCatching { JSONObject(raw).optString("canh_bao", "") }.getOrDefault("")
        hienForm.value = false
        mau.value = ""
        dangSua.value = null
        // An empty warning also clears any earlier error text, so a clean save leaves no stale
        // message.
        loi.value = canhBao
        // Rule thay đổi → nạp lại.
        AgsFreeGearSheetnap(debug, client, heThong, ds)
    } catch (e: Exception) {
        // The form keeps its values on failure so the user can retry; a null message becomes an
        // empty string.
        loi.value = e.message.orEmpty()
    }
}
