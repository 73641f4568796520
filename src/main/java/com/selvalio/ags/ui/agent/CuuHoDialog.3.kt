/*
 * Sends a rescue-chat request built from the project, the chosen nha and the optional khoa and
 * tep, then drives the dialog's screen state from the reply. The busy screen is set before a
 * coroutine posts to the host. The coroutine stores the returned conversation id, warnings, agyman
 * and tep, then either opens the chat or shows the warning screen. Any failure ends on the LOI
 * screen with a message.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Asks the host to create a rescue chat. With no warnings the new chat opens
// right away; otherwise the warnings are shown. Failures go to the error screen.
private fun tao(
    project: AGSProject,
    scope: CoroutineScope,
    nha: MutableState<CuuHoNha>,
    man: MutableState<CuuHoMan>,
    oNhap: MutableState<String>,
    client: HostClient,
    convMoi: MutableState<Int>,
    canhBao: MutableState<List<String>>,
    agyman: MutableState<String>,
    tepAgy: MutableState<String>,
    onDismiss: () -> Unit,
    onOpen: (AGSConversation) -> Unit,
    bao: MutableState<String>,
    baoLoi: MutableState<Boolean>,
    canLinkMoi: MutableState<Boolean>,
    cauLoi: MutableState<String>,
    khoa: String?,
    tep: String?,
) {
    val projectId = project.id
    val projectId2 = projectId
    val jSONObject = JSONObject().put("project_id", projectId2)
    // With no nha selected the function returns before any state changes, so nothing is sent.
    val nha2 = getNha(nha) ?: return
    val id = nha2.id
    val jSONObject2 = jSONObject.put("nha", id)
    // Keys are only added when non-null, so the host sees them absent rather than as JSON null.
    if (khoa != null) {
        jSONObject2.put("khoa", khoa)
    }
    if (tep != null) {
        jSONObject2.put("tep", tep)
    }
    val than = jSONObject2
    setMan(man, CuuHoMan.LAM)
    setONhap(oNhap, "")
    scope.launch {
        try {
            val kq = gui(client, "api/cuu-ho/tao", than, 420)
            // A reply without conv_id stores 0 here.
            val int = kq.optInt("conv_id")
            setConvMoi(convMoi, int)
            val optJSONArray = kq.optJSONArray("canh_bao")
            // A missing canh_bao array gives length 0, an empty list, and the chat opens directly.
            val length = optJSONArray?.length() ?: 0
            val list = (0 until length).map { index ->
                optJSONArray!!.getString(index)
            }
            setCanhBao(canhBao, list)
            val s = kq.optString("agyman")
            setAgyman(agyman, s)
            val s2 = kq.optString("tep")
            setTepAgy(tepAgy, s2)
            if (getCanhBao(canhBao).isEmpty()) {
                moChat(project, onDismiss, onOpen, convMoi)
            } else {
                // The notice and its error flag are cleared, and canLinkMoi reset, before the
                // warning screen shows.
                noi(bao, baoLoi, "")
                setCanLinkMoi(canLinkMoi, false)
                setMan(man, CuuHoMan.CANH_BAO)
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps scope cancellation from showing up as a LOI screen.
            throw e
        } catch (e2: Exception) {
            val hostException = e2 as? HostClient.HostException
            // A plain HTTP 404/405 means the host does not know this endpoint yet.
            val str = if (hostException != null &&
                (hostException.code == 404 || hostException.code == 405) &&
                hostException.message?.startsWith("HTTP ") == true
            ) {
                "Máy này cần cập nhật AGS mới dùng được Cứu hộ."
            } else {
                e2.message ?: "Chưa tạo được."
            }
            setCauLoi(cauLoi, str)
            setMan(man, CuuHoMan.LOI)
        }
    }
}
