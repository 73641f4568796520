/*
 * Shows a Compose alert dialog titled "Cứu hộ" whose body is delegated entirely to
 * cuuHoDialogText. The composable builds a HostClient for the target and a set of mutable state
 * holders, then passes them all down. The body reads and writes the dialog's state only through
 * these shared holders, while onOpen and onDismiss are passed through unchanged.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color

/** Nguồn model để dựng agent cứu hộ: đăng nhập Google (oauth) hoặc dán khoá API. */
enum class CuuHoNha(val id: String, val chon: String, val oauth: Boolean, val buoc: List<String>, val link: String?) {
    ANTIGRAVITY("antigravity", "Gmail đã dùng Antigravity (đăng nhập Google)", true, listOf(
        "Bấm «Mở link đăng nhập Google» rồi đăng nhập Gmail đó.",
        "Xong, trình duyệt mở một trang localhost báo lỗi — vậy là đúng.",
        "Chép nguyên link của trang lỗi đó rồi dán vào bước sau.",
    ), null),
    GROQ("groq", "Khoá Groq (gsk_…)", false, listOf(
        "Mở trang khoá Groq và đăng nhập.",
        "Bấm Create API Key, đặt tên bất kỳ.",
        "Chép khoá bắt đầu bằng gsk_.",
    ), "https://console.groq.com/keys"),
    OPENROUTER("openrouter", "Khoá OpenRouter (sk-or-…)", false, listOf(
        "Mở trang khoá OpenRouter và đăng nhập.",
        "Bấm Create Key, đặt tên bất kỳ.",
        "Chép khoá bắt đầu bằng sk-or-.",
    ), "https://openrouter.ai/keys"),
}

/** Các màn của dialog cứu hộ: chọn nguồn → hướng dẫn → dán → đang làm → cảnh báo / lỗi. */
enum class CuuHoMan { CHON, HUONG_DAN, DAN, LAM, CANH_BAO, LOI }

// MARK: - Dialog cứu hộ chính

@Composable
fun CuuHoDialog(
    session: AGSSession,
    target: ConvTarget,
    project: AGSProject,
    onOpen: (AGSConversation) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // The scope is bound to this composable's lifetime, so coroutines the body launches through it
    // are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Client is recreated whenever the target changes.
    val client = remember(target) { HostClient(ctx, session, target) }
    val uri = LocalUriHandler.current
    val clip = LocalClipboardManager.current

    // These holders are remembered without keys, so they survive recomposition and a change of
    // target, and start over only when the dialog re-enters composition. Plain remember does not
    // keep them across configuration changes.
    val manState = remember { mutableStateOf(CuuHoMan.CHON) }
    val nhaState = remember { mutableStateOf<CuuHoNha?>(null) }
    val linkState = remember { mutableStateOf("") }
    val phienState = remember { mutableStateOf("") }
    val oNhapState = remember { mutableStateOf("") }
    val baoState = remember { mutableStateOf("") }
    val baoLoiState = remember { mutableStateOf(false) }
    val canLinkMoiState = remember { mutableStateOf(false) }
    val canhBaoState = remember { mutableStateOf<List<String>>(emptyList()) }
    val agymanState = remember { mutableStateOf("") }
    val tepAgyState = remember { mutableStateOf("") }
    val convMoiState = remember { mutableStateOf(0) }
    val cauLoiState = remember { mutableStateOf("") }
    val viecState = remember { mutableStateOf<Job?>(null) }
    val dangGuiState = remember { mutableStateOf(false) }

    // Both the Đóng button and a dismiss request, such as a tap outside or back, call onDismiss.
    // The dialog only disappears once the caller stops composing it. The test tags let UI tests
    // find the dialog and its close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("cuu-ho-dong"),
            ) { Text("Đóng") }
        },
        modifier = Modifier.testTag("cua-so-cuu-ho"),
        title = { Text("Cứu hộ") },
        text = {
            cuuHoDialogText(
                scope = scope,
                client = client,
                project = project,
                onDismiss = onDismiss,
                onOpen = onOpen,
                uri = uri,
                clip = clip,
                nhaState = nhaState,
                manState = manState,
                linkState = linkState,
                phienState = phienState,
                viecState = viecState,
                baoState = baoState,
                baoLoiState = baoLoiState,
                canLinkMoiState = canLinkMoiState,
                oNhapState = oNhapState,
                dangGuiState = dangGuiState,
                convMoiState = convMoiState,
                canhBaoState = canhBaoState,
                agymanState = agymanState,
                tepAgyState = tepAgyState,
                cauLoiState = cauLoiState,
            )
        },
    )
}


/*
 * Helpers for a rescue dialog whose state lives in Compose MutableState holders. Each get/set pair
 * reads or writes one holder's value, and `noi` sets a message together with its error flag. `lay`
 * and `gui` run HostClient requests on the IO dispatcher and parse the reply as a JSONObject. On
 * login failure, `loiDangNhap` clears the link and session, reports an error and allows a new
 * link. `moChat` hands the created conversation to the caller.
 */
private fun getTepAgy(tepAgy: MutableState<String>): String = tepAgy.value

private fun setBao(bao: MutableState<String>, value: String) { bao.value = value }

private fun setBaoLoi(baoLoi: MutableState<Boolean>, value: Boolean) { baoLoi.value = value }

private fun setLink(link: MutableState<String>, value: String) { link.value = value }

private fun setPhien(phien: MutableState<String>, value: String) { phien.value = value }

private fun getNha(nha: MutableState<CuuHoNha?>): CuuHoNha? = nha.value

private fun setCanLinkMoi(canLinkMoi: MutableState<Boolean>, value: Boolean) { canLinkMoi.value = value }

private fun setMan(man: MutableState<CuuHoMan>, value: CuuHoMan) { man.value = value }

private fun setONhap(oNhap: MutableState<String>, value: String) { oNhap.value = value }

private fun getCanhBao(canhBao: MutableState<List<String>>): List<String> = canhBao.value

private fun setCanhBao(canhBao: MutableState<List<String>>, value: List<String>) { canhBao.value = value }

private fun setAgyman(agyman: MutableState<String>, value: String) { agyman.value = value }

private fun setTepAgy(tepAgy: MutableState<String>, value: String) { tepAgy.value = value }

// id cuộc chat cứu hộ vừa tạo (<= 0: chưa có)
private fun getConvMoi(convMoi: MutableState<Int>): Int = convMoi.value

private fun setConvMoi(convMoi: MutableState<Int>, value: Int) { convMoi.value = value }

private fun getCauLoi(cauLoi: MutableState<String>): String = cauLoi.value

private fun setCauLoi(cauLoi: MutableState<String>, value: String) { cauLoi.value = value }

private fun getViec(viec: MutableState<Job?>): Job? = viec.value

private fun setViec(viec: MutableState<Job?>, value: Job?) { viec.value = value }

private fun getDangGui(dangGui: MutableState<Boolean>): Boolean = dangGui.value

private fun setDangGui(dangGui: MutableState<Boolean>, value: Boolean) { dangGui.value = value }

/**
 * Always writes both holders, so a plain message (loi defaults to false) also clears an earlier
 * error flag.
 */
private fun noi(
    bao: MutableState<String>,
    baoLoi: MutableState<Boolean>,
    chu: String,
    loi: Boolean = false
) { setBao(bao, chu); setBaoLoi(baoLoi, loi) }

/** GET path (chạy trên luồng IO) → JSONObject. */
internal suspend fun lay(client: HostClient, path: String): JSONObject =
    JSONObject(withContext(Dispatchers.IO) { client.rawGet(path) })

/** POST path với body, chờ tối đa `cho` → JSONObject. */
private suspend fun gui(client: HostClient, path: String, than: JSONObject, cho: Int = 60): JSONObject =
    JSONObject(withContext(Dispatchers.IO) { client.rawPostSlow(path, than.toString(), cho) })

/** Đăng nhập lỗi: xoá link/phiên, báo lỗi và cho phép tạo link mới. */
internal fun loiDangNhap(
    link: MutableState<String>, phien: MutableState<String>, dangGui: MutableState<Boolean>,
    nha: MutableState<CuuHoNha?>,
    bao: MutableState<String>, baoLoi: MutableState<Boolean>, canLinkMoi: MutableState<Boolean>,
    chu: String
) {
    // Both the link and the session are emptied, and the sending flag is turned off, so no earlier
    // login state survives the failure.
    setLink(link, "")
    setPhien(phien, ""); setDangGui(dangGui, false)
    // An empty error text falls back to a fixed default message, so the user never sees a blank
    // error.
    var c = if (chu.isEmpty()) "\u0110\u0103ng nh\u1eadp ch\u01b0a th\u00e0nh c\u00f4ng." else chu
    // The ANTIGRAVITY provider gets a fixed explanation instead of any error text that contains
    // "project_id".
    if (getNha(nha) == CuuHoNha.ANTIGRAVITY && c.contains("project_id")) {
        c = "Gmail n\u00e0y ch\u01b0a t\u1eebng d\u00f9ng Antigravity. M\u1edf Antigravity \u0111\u0103ng nh\u1eadp Gmail n\u00e0y m\u1ed9t l\u1ea7n r\u1ed3i b\u1ea5m th\u1eed l\u1ea1i."
    }
    noi(bao, baoLoi, c, true)
    setCanLinkMoi(canLinkMoi, true)
}

// Mở cuộc chat cứu hộ vừa tạo (nếu có) và đóng dialog.
internal fun moChat(project: AGSProject, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit, convMoi: MutableState<Int>) {
    // A stored id of zero or below means no conversation was created, so the method returns
    // without closing the dialog.
    val cid = getConvMoi(convMoi); if (cid <= 0) return
    onDismiss()
    // Only the id comes from the state and the project id from `project`; the other two fields are
    // fixed.
    onOpen(AGSConversation(cid, project.id, "mam-x", "\uD83D\uDEDF C\u1EE9u h\u1ED9"))
}


/*
 * Sends a rescue-chat request built from the project, the chosen nha and the optional khoa and
 * tep, then drives the dialog's screen state from the reply. The busy screen is set before a
 * coroutine posts to the host. The coroutine stores the returned conversation id, warnings, agyman
 * and tep, then either opens the chat or shows the warning screen. Any failure ends on the LOI
 * screen with a message.
 */
// Asks the host to create a rescue chat. With no warnings the new chat opens
// right away; otherwise the warnings are shown. Failures go to the error screen.
internal fun tao(
    project: AGSProject,
    scope: CoroutineScope,
    nha: MutableState<CuuHoNha?>,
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
    khoa: String? = null,
    tep: String? = null,
) {
    val projectId = project.id
    val jSONObject = JSONObject().put("project_id", projectId)
    // With no nha selected the function returns before any state changes, so nothing is sent.
    val nha2 = getNha(nha) ?: return
    val jSONObject2 = jSONObject.put("nha", nha2.id)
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
            setConvMoi(convMoi, kq.optInt("conv_id"))
            val optJSONArray = kq.optJSONArray("canh_bao")
            // A missing canh_bao array gives length 0, an empty list, and the chat opens directly.
            val length = optJSONArray?.length() ?: 0
            val list = (0 until length).map { index ->
                optJSONArray!!.getString(index)
            }
            setCanhBao(canhBao, list)
            setAgyman(agyman, kq.optString("agyman"))
            setTepAgy(tepAgy, kq.optString("tep"))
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
        } catch (e: Exception) {
            val hostException = e as? HostClient.HostException
            // A plain HTTP 404/405 means the host does not know this endpoint yet.
            val str = if (hostException != null &&
                (hostException.code == 404 || hostException.code == 405) &&
                hostException.message?.startsWith("HTTP ") == true
            ) {
                "Máy này cần cập nhật AGS mới dùng được Cứu hộ."
            } else {
                e.message ?: "Chưa tạo được."
            }
            setCauLoi(cauLoi, str)
            setMan(man, CuuHoMan.LOI)
        }
    }
}


/*
 * Asks the host for a login link for one house, first installing and starting the bridge if the
 * status call says it is missing or stopped. Every failure goes through loiDangNhap and returns
 * early, so theoDoi only starts once a non-empty link is stored.
 */
/** Xin link đăng nhập cho nhà [n]: cài/bật cầu nối nếu cần, chờ link rồi theo dõi phiên. */
private suspend fun layLink(
    bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    client: HostClient, link: MutableState<String>, session: MutableState<String>,
    dangGui: MutableState<Boolean>, nha: MutableState<CuuHoNha?>,
    canLinkMoi: MutableState<Boolean>, project: AGSProject, scope: CoroutineScope,
    man: MutableState<CuuHoMan>, oNhap: MutableState<String>, convMoi: MutableState<Int>,
    canhBao: MutableState<List<String>>, agyman: MutableState<String>, tepAgy: MutableState<String>,
    onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    cauLoi: MutableState<String>, n: CuuHoNha,
) {
    try {
        noi(bao, baoLoi, "Đang chuẩn bị…")
        // Máy nhà cài và bật cầu nối trước nếu chưa có.
        val nao = lay(client, "api/llm/nao")
        if (!nao.optBoolean("da_cai")) {
            // The install request is sent once and then polled every 2 s. The loop has no attempt
            // limit and ends only on "done" or a non-empty error.
            gui(client, "api/llm/nao/cai", JSONObject())
            while (true) {
                delay(2000)
                val td = lay(client, "api/llm/nao/cai")
                if (td.optString("error").isNotEmpty()) {
                    loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                        td.optString("error")); return
                }
                if (td.optBoolean("done")) break
            }
        }
        // The "song" flag comes from the status read before any install, so the bridge is started
        // whenever that first reading said it was off.
        if (!nao.optBoolean("song")) gui(client, "api/llm/nao/bat", JSONObject())
        val phien = gui(client, "api/llm/dangnhap", JSONObject().put("nha", n.id))
        // The job id is saved before polling because the status query below and theoDoi both read
        // session.value.
        session.value = phien.optString("job")
        // Hỏi lại tối đa 30 lần, mỗi lần cách 1s, cho tới khi có link.
        var link0 = phien.optString("url")
        var tm = 0
        // If the first reply already holds a url, the loop is skipped. Otherwise it waits at most
        // about 30 s (30 × 1 s) before giving up.
        while (link0.isEmpty() && tm < 30) {
            delay(1000)
            val st = lay(client, "api/llm/dangnhap?job=${session.value}")
            if (st.optString("state") == "error") {
                loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                    st.optString("error")); return
            }
            link0 = st.optString("url"); tm++
        }
        if (link0.isEmpty()) {
            loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                "chưa lấy được link đăng nhập"); return }
        link.value = link0
        noi(bao, baoLoi, "")

        theoDoi(session, client, project, scope, nha, man, oNhap, convMoi, canhBao, agyman, tepAgy,
            onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, link, dangGui)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        // A null message becomes an empty error text.
        loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi, e.message ?: "")
    }
}


/*
 * Functions that switch the dialog between its guide and paste screens and run network work on the
 * caller's coroutine scope, with all shared state held in MutableState holders the caller passes
 * in. The Job kept in viec lets reopening the guide cancel earlier login work. Each send sets
 * dangGui before it launches. Each catch rethrows CancellationException, so a cancelled coroutine
 * stops without being reported as an error.
 */
private fun moHuongDan(
    scope: CoroutineScope, nha: MutableState<CuuHoNha?>, viec: MutableState<Job?>,
    man: MutableState<CuuHoMan>, bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    canLinkMoi: MutableState<Boolean>, oNhap: MutableState<String>,
    dangGui: MutableState<Boolean>, link: MutableState<String>,
    client: HostClient, phien: MutableState<String>, project: AGSProject,
    convMoi: MutableState<Int>, canhBao: MutableState<List<String>>, agyman: MutableState<String>,
    tepAgy: MutableState<String>, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    cauLoi: MutableState<String>,
) {
    val n = nha.value ?: return
    // Cancel any earlier coroutine so only one layLink or theoDoi runs at a time. viec gets a new
    // job only on the oauth path below.
    viec.value?.cancel()
    man.value = CuuHoMan.HUONG_DAN; noi(bao, baoLoi, "")
    canLinkMoi.value = false; oNhap.value = ""; dangGui.value = false
    // Without oauth the screen is still reset, but no coroutine starts and viec keeps the
    // cancelled job.
    if (!n.oauth) return
    // Chưa có link thì xin link mới, có rồi thì theo dõi phiên đăng nhập.
    viec.value = scope.launch {
        // An empty link means none has been fetched yet, so request one; otherwise follow the
        // session already started.
        if (link.value.isEmpty()) {
            layLink(bao, baoLoi, client, link, phien, dangGui, nha, canLinkMoi, project, scope, man,
                oNhap, convMoi, canhBao, agyman, tepAgy, onDismiss, onOpen, cauLoi, n)
        } else {
            theoDoi(phien, client, project, scope, nha, man, oNhap, convMoi, canhBao, agyman,
                tepAgy, onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, link, dangGui)
        }
    }
}

private fun moDan(
    man: MutableState<CuuHoMan>, bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    dangGui: MutableState<Boolean>,
) {
    man.value = CuuHoMan.DAN; noi(bao, baoLoi, ""); dangGui.value = false
}

private fun xong(
    scope: CoroutineScope, nha: MutableState<CuuHoNha?>, oNhap: MutableState<String>,
    project: AGSProject, man: MutableState<CuuHoMan>, client: HostClient,
    convMoi: MutableState<Int>, canhBao: MutableState<List<String>>, agyman: MutableState<String>,
    tepAgy: MutableState<String>, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    bao: MutableState<String>, baoLoi: MutableState<Boolean>, canLinkMoi: MutableState<Boolean>,
    cauLoi: MutableState<String>, phien: MutableState<String>,
    link: MutableState<String>, dangGui: MutableState<Boolean>,
) {
    val n = nha.value ?: return
    val v = oNhap.value.trim()
    // Blank or whitespace-only input does nothing and shows no message.
    if (v.isEmpty()) return
    // Without oauth the trimmed input goes straight to tao, with no coroutine started here.
    if (!n.oauth) {
        tao(project, scope, nha, man, oNhap, client, convMoi, canhBao, agyman,
            tepAgy, onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, v)
        return
    }
    // An empty phien means there is no login job to attach the link to, so report that the session
    // has ended.
    if (phien.value.isEmpty()) {
        loiDangNhap(link, phien, dangGui, nha, bao, baoLoi, canLinkMoi,
            "Phiên đăng nhập đã hết."); return
    }
    dangGui.value = true; noi(bao, baoLoi, "Đang xử lý link…")
    scope.launch {
        try {
            // The pasted URL is sent together with the job id held in phien.
            val body = org.json.JSONObject().put("url", v).put("job", phien.value)
            gui(client, "api/llm/dangnhap/dan", body)
            // On success dangGui stays true; only the failure branch clears it here.
            noi(bao, baoLoi, "Đã nhận link — đang chờ lưu tài khoản…")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            dangGui.value = false; noi(bao, baoLoi, e.message ?: "", true)
        }
    }
}

private fun thuAgyman(
    scope: CoroutineScope, dangGui: MutableState<Boolean>, bao: MutableState<String>,
    baoLoi: MutableState<Boolean>, tepAgy: MutableState<String>, client: HostClient,
    agyman: MutableState<String>,
) {
    dangGui.value = true; noi(bao, baoLoi, "Đang thêm vào agyman…")
    scope.launch {
        try {
            val body = org.json.JSONObject().put("tep", tepAgy.value)
            val r = gui(client, "api/cuu-ho/agyman", body, 150)
            // optString gives "" for a missing key, so a reply without agyman takes the error
            // branch.
            agyman.value = r.optString("agyman")
            if (agyman.value == "ok") noi(bao, baoLoi, "Đã thêm vào agyman ✓")
            else noi(bao, baoLoi,
                r.optJSONArray("canh_bao")?.optString(0) ?: "Chưa thêm được.", true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            noi(bao, baoLoi, e.message ?: "", true)
        }
        // Runs after success or a handled failure, but not after cancellation, since that
        // exception is rethrown.
        dangGui.value = false
    }
}


/*
 * Draws one step of a multi-step rescue dialog, chosen by `manState`. Every value it shows or
 * changes lives in a `MutableState` passed in by the caller, so the composable keeps no state of
 * its own and recomposes whenever any of those holders changes. Buttons pass the holders to helper
 * functions (`moHuongDan`, `moDan`, `xong`, `thuAgyman`, `moChat`), which can then move `manState`
 * to the next step. Each step's own controls come first, followed by a shared footer: a status
 * line, an escape to a new link, a continue button and a back button, each shown only for certain
 * steps.
 */
// Body of the rescue dialog: one column whose content follows the current step.
@Composable
private fun cuuHoDialogText(
    scope: CoroutineScope,
    client: HostClient,
    project: AGSProject,
    onDismiss: () -> Unit,
    onOpen: (AGSConversation) -> Unit,
    uri: UriHandler,
    clip: ClipboardManager,
    nhaState: MutableState<CuuHoNha?>,
    manState: MutableState<CuuHoMan>,
    linkState: MutableState<String>,
    phienState: MutableState<String>,
    viecState: MutableState<Job?>,
    baoState: MutableState<String>,
    baoLoiState: MutableState<Boolean>,
    canLinkMoiState: MutableState<Boolean>,
    oNhapState: MutableState<String>,
    dangGuiState: MutableState<Boolean>,
    convMoiState: MutableState<Int>,
    canhBaoState: MutableState<List<String>>,
    agymanState: MutableState<String>,
    tepAgyState: MutableState<String>,
    cauLoiState: MutableState<String>,
) {
    // The column scrolls because the numbered steps and the warning boxes can be taller than the
    // dialog, and `spacedBy` puts a fixed 10dp gap between every child.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both values are read once per composition, so every branch and the footer below work
        // from the same snapshot, and these reads make the composable recompose when either holder
        // changes.
        val nha = nhaState.value
        val man = manState.value
        // This `when` is used as a statement, so a step without a branch draws nothing here while
        // the footer still follows its own conditions.
        when (man) {
            // ── 1. Chọn nhà ──────────────────────────────────────────────────────
            CuuHoMan.CHON -> {
                Text("Bạn có gì trong tay?", fontWeight = FontWeight.Bold)
                // One bordered row is drawn for each `CuuHoNha` value, in declaration order. The
                // border uses the primary colour only on the row equal to `nha`.
                CuuHoNha.values().forEach { n ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .border(
                                1.dp,
                                if (nha == n) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable {
                                // Any tap, even on the row that is already selected, clears
                                // `linkState` and `phienState`, so a link or session from an
                                // earlier choice is never reused with the new one.
                                nhaState.value = n
                                linkState.value = ""
                                phienState.value = ""
                            }
                            .padding(8.dp)
                            .testTag("cuu-ho-chon-${n.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `onClick = null` makes the radio button display-only, so the row's
                        // `clickable` handles every tap and there is only one handler.
                        RadioButton(selected = nha == n, onClick = null)
                        Text(n.chon, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // The button stays disabled until a row is picked. It passes every state holder to
                // `moHuongDan`, which decides what the next step shows.
                Button(
                    onClick = {
                        moHuongDan(
                            scope, nhaState, viecState, manState, baoState, baoLoiState, canLinkMoiState,
                            oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                            canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                        )
                    },
                    enabled = nha != null,
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-tiep"),
                ) { Text("Tiếp") }
            }

            // ── 2. Hướng dẫn cấp key / token ──────────────────────────────────────
            CuuHoMan.HUONG_DAN -> if (nha != null) {
                // This branch draws only when `nha` is non-null. With a null `nha`, this step
                // shows just the footer.
                Text("Bạn hãy làm như sau", fontWeight = FontWeight.Bold)
                HopCanhBao("⚠ Chỉ nên dùng tài khoản phụ.")
                // Steps are numbered from `index + 1`, so the third entry in `nha.buoc` reads "3.
                // …".
                nha.buoc.forEachIndexed { i, b -> Text("${i + 1}. $b") }
                // The button for opening a page is drawn only when `nha.link` is non-null, and it
                // opens that exact string.
                nha.link?.let { l ->
                    OutlinedButton(
                        onClick = { uri.openUri(l) },
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-trang-khoa"),
                    ) { Text("Mở $l") }
                }
                // For OAuth choices the login link is taken from `linkState`. Both buttons stay
                // disabled while that string is empty.
                if (nha.oauth) {
                    // The link is opened and `moDan` is called in the same click, so the dialog
                    // moves on to the paste step while the browser is showing the login.
                    Button(
                        onClick = {
                            uri.openUri(linkState.value)
                            moDan(manState, baoState, baoLoiState, dangGuiState)
                        },
                        enabled = linkState.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-dang-nhap"),
                    ) { Text("Mở link đăng nhập Google") }
                    // Copying the link sets a non-error status message, which appears in the
                    // footer's status line because this step is neither `CHON` nor `LAM`.
                    OutlinedButton(
                        onClick = {
                            clip.setText(AnnotatedString(linkState.value))
                            baoState.value = "Đã chép link."
                            baoLoiState.value = false
                        },
                        enabled = linkState.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-chep-link"),
                    ) { Text("Chép link đó") }
                }
            }

            // ── 3. Dán key / token ───────────────────────────────────────────────
            CuuHoMan.DAN -> if (nha != null) {
                // For OAuth the user pastes the whole redirect link. Otherwise they paste a key.
                Text(
                    if (nha.oauth) "Dán nguyên link lỗi vào đây" else "Dán khoá vào đây",
                    fontWeight = FontWeight.Bold,
                )
                // Keys are masked with `PasswordVisualTransformation`, while an OAuth link stays
                // readable so the user can check it. `singleLine` keeps both on one line.
                OutlinedTextField(
                    value = oNhapState.value,
                    onValueChange = { oNhapState.value = it },
                    placeholder = {
                        Text(
                            if (nha.oauth) "http://localhost…"
                            else if (nha == CuuHoNha.GROQ) "gsk_…" else "sk-or-…"
                        )
                    },
                    singleLine = true,
                    visualTransformation = if (nha.oauth) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-o-dan"),
                )
                // Pasting from the clipboard overwrites the field with trimmed text. If the
                // clipboard has no text, the field stays unchanged. Text typed by hand is not
                // trimmed here.
                OutlinedButton(
                    onClick = { clip.getText()?.text?.let { oNhapState.value = it.trim() } },
                    modifier = Modifier.testTag("cuu-ho-nut-dan"),
                ) { Text("Dán từ chép") }
                if (nha.oauth) {
                    Text(
                        "Mở trên điện thoại hay máy khác cũng được: đăng nhập ở đó, chép nguyên link bắt " +
                            "đầu bằng http://localhost… rồi dán vào ô này.",
                        fontSize = 12.sp,
                    )
                }
                // The button is disabled while `dangGuiState` is true or the input is blank, so
                // `xong` cannot be started twice or called with empty input.
                Button(
                    onClick = {
                        xong(
                            scope, nhaState, oNhapState, project, manState, client, convMoiState, canhBaoState,
                            agymanState, tepAgyState, onDismiss, onOpen, baoState, baoLoiState, canLinkMoiState,
                            cauLoiState, phienState, linkState, dangGuiState,
                        )
                    },
                    enabled = !dangGuiState.value && oNhapState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-xong"),
                ) { Text(if (nha.oauth) "Xong" else "Tạo agent cứu hộ") }
            }

            // ── 4. Đang làm ──────────────────────────────────────────────────────
            CuuHoMan.LAM -> {
                // This step has no buttons, and the footer hides both the status line and the back
                // button here. The dialog only leaves this step when a helper changes `manState`.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                Text("AGS đang tự làm hết…", fontWeight = FontWeight.Bold)
                Text("Thêm nguồn → thử model → tạo playlist → tạo cuộc chat", fontSize = 12.sp)
            }

            // ── 5. Cảnh báo AGYMAN / xong ────────────────────────────────────────
            CuuHoMan.CANH_BAO -> {
                Text("Đã tạo cuộc chat cứu hộ", fontWeight = FontWeight.Bold)
                // One `HopCanhBao` box is drawn for each warning string. An empty list draws none.
                canhBaoState.value.forEach { HopCanhBao(it) }
                // The AGYMAN retry is offered only when `agymanState` holds something other than
                // `""` or `"ok"`. It is disabled while `dangGuiState` is true.
                if (agymanState.value.isNotEmpty() && agymanState.value != "ok") {
                    OutlinedButton(
                        onClick = {
                            thuAgyman(scope, dangGuiState, baoState, baoLoiState, tepAgyState, client, agymanState)
                        },
                        enabled = !dangGuiState.value,
                        modifier = Modifier.fillMaxWidth().testTag("cuu-ho-thu-agyman"),
                    ) { Text("Thử với AGYMAN — gợi ý, không đọc máy ông") }
                }
                // `moChat` receives the project, both callbacks and the id in `convMoiState`, so
                // it can close the dialog and open the chat.
                Button(
                    onClick = { moChat(project, onDismiss, onOpen, convMoiState) },
                    modifier = Modifier.fillMaxWidth().testTag("cuu-ho-mo-chat"),
                ) { Text("Mở chat") }
            }

            // The error step shows the text held in `cauLoiState`. The footer's back button is the
            // way out of this step.
            CuuHoMan.LOI -> {
                Text("Chưa tạo được", fontWeight = FontWeight.Bold)
                Text(cauLoiState.value, color = MaterialTheme.colorScheme.error)
            }
        }

        // Dòng trạng thái nhỏ.
        if (baoState.value.isNotEmpty() && man != CuuHoMan.CHON && man != CuuHoMan.LAM) {
            // The status line is hidden on `CHON` and `LAM` even when `baoState` holds text. Its
            // colour follows `baoLoiState`. For example, after "Đã chép link." the flag is false,
            // so the line uses `onSurfaceVariant`.
            Text(
                baoState.value,
                color = if (baoLoiState.value) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.testTag("cuu-ho-trang-thai"),
            )
        }

        // Đường thoát khi link lộ ở B hoặc C.
        if (canLinkMoiState.value && (man == CuuHoMan.HUONG_DAN || man == CuuHoMan.DAN)) {
            // This escape is shown only on `HUONG_DAN` or `DAN` while `canLinkMoiState` is true.
            // It empties `linkState` and `phienState` before calling `moHuongDan`, so that call
            // starts from blank values.
            OutlinedButton(
                onClick = {
                    linkState.value = ""; phienState.value = ""
                    moHuongDan(
                        scope, nhaState, viecState, manState, baoState, baoLoiState, canLinkMoiState,
                        oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                        canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                    )
                },
                modifier = Modifier.testTag("cuu-ho-link-moi"),
            ) { Text("Chỉ còn link lộ → lập link mới") }
        }
        // On `HUONG_DAN`, key-based choices can always continue to the paste step. OAuth choices
        // need a non-empty `linkState` first.
        if (man == CuuHoMan.HUONG_DAN && nha != null) {
            OutlinedButton(
                onClick = { moDan(manState, baoState, baoLoiState, dangGuiState) },
                enabled = !nha.oauth || linkState.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("cuu-ho-tiep"),
            ) { Text("Tôi đã lấy xong → dán") }
        }
        // The back button appears on `HUONG_DAN`, `DAN` and `LOI`, and not on `CHON`, `LAM` or
        // `CANH_BAO`.
        if (man == CuuHoMan.HUONG_DAN || man == CuuHoMan.DAN || man == CuuHoMan.LOI) {
            TextButton(
                onClick = {
                    if (manState.value == CuuHoMan.DAN && nha != null) {
                        // The check reads `manState.value` at click time rather than the `man`
                        // captured at composition. Going back from `DAN` with a chosen `nha`
                        // re-runs `moHuongDan` instead of just setting the step.
                        moHuongDan(
                            scope, nhaState, viecState, manState, baoState, baoLoiState, canLinkMoiState,
                            oNhapState, dangGuiState, linkState, client, phienState, project, convMoiState,
                            canhBaoState, agymanState, tepAgyState, onDismiss, onOpen, cauLoiState,
                        )
                    } else {
                        // Every other case goes straight back to the selection step. `nhaState` is
                        // left unchanged, so the previous choice stays selected there.
                        viecState.value?.cancel()
                        manState.value = CuuHoMan.CHON
                    }
                },
                modifier = Modifier.testTag("cuu-ho-quay-lai"),
            ) { Text("Quay lại") }
        }
    }
}


/*
 * Supports a dialog through helpers that change caller-owned MutableState values. Choosing a
 * different CuuHoNha clears the stored link and phien. The stored link can then be opened or
 * copied. The action handler chooses the next step from the current CuuHoMan screen.
 */
private fun selectNha(
    x: CuuHoNha,
    nha: MutableState<CuuHoNha?>, link: MutableState<String>, phien: MutableState<String>,
) {
    if (nha.value != x) { link.value = ""; phien.value = "" }   // đổi nhà thì xoá sạch dấu nhà cũ
    nha.value = x
}

private fun openLinkThenDan(uri: UriHandler, link: MutableState<String>, moDan: () -> Unit) {
    // moDan runs only after openUri returns normally; if openUri throws, moDan is skipped.
    uri.openUri(link.value); moDan()
}

private fun copyLink(clip: ClipboardManager, link: MutableState<String>, noi: (String) -> Unit) {
    clip.setText(AnnotatedString(link.value)); noi("✓ Đã chép")
}

private fun onNhaAction(
    nha: CuuHoNha?, man: MutableState<CuuHoMan>, viec: MutableState<Job?>,
    moDan: () -> Unit, moHuongDan: () -> Unit,
) {
    // The HUONG_DAN check comes first, so that screen always cancels the running job and returns
    // to CHON. Otherwise the DAN screen or an oauth house calls moHuongDan, and a null house on
    // any other screen falls through to moDan.
    when {
        man.value == CuuHoMan.HUONG_DAN -> { viec.value?.cancel(); man.value = CuuHoMan.CHON } // ← đổi nhà
        man.value == CuuHoMan.DAN || (nha != null && nha.oauth) -> moHuongDan()
        else -> moDan()
    }
}

/** Hộp cảnh báo: chữ đậm trong khung viền cam bo góc. */
@Composable
private fun HopCanhBao(chu: String) {
    Text(
        text = chu,
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, Color(0xFFE8912D), RoundedCornerShape(8.dp)).padding(10.dp),
        fontWeight = FontWeight.SemiBold,
    )
}
