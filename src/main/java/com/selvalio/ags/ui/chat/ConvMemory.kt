/*
 * Keeps the memory state of one chat conversation and draws the pill of memory buttons that acts
 * on it. ConvMemory holds Compose state, including the counter, threshold, flags and presets. It
 * fills that state through HTTP calls on the IO dispatcher and derives badgeText and badgeDue from
 * it. ConvMemoryGroup makes one ConvMemory per target cache key and conversation id, polls its
 * counter every minute, and sends taps on the save, tree and menu buttons either to helpers that
 * take it or to the caller's callbacks. When the counter reaches the threshold, the save face
 * turns red and its floppy icon pulses and flips until that state changes.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.app.Activity
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.R
import kotlinx.coroutines.launch

/** Trạng thái nhớ + hành động AGSMem của MỘT cuộc chat: thẻ đếm đoạn, chưng cất tay,
 *  prompt SOS nạp lại ngữ cảnh, và bật/tắt AGSMem theo cuộc. */
class ConvMemory(
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conv: Int,
    private val onToast: (String) -> Unit,
) {
    // {count,threshold,dangChay,bat} kéo từ /counter.
    var count by mutableStateOf<Int?>(null)
    /**
     * The initial 0 is never shown or compared: badgeText and badgeDue both return early while
     * count is null, and refreshCounter writes count and threshold together.
     */
    var threshold by mutableStateOf(0)
    var dangChay by mutableStateOf(false)
    /** null = chưa chốt; false = tắt cho cuộc này. */
    var bat by mutableStateOf<Boolean?>(null)
    var saving by mutableStateOf(false)   // đang chưng cất — nhả khi xong hoặc khi counter báo dangChay=false
    /** Trạng thái bật/tắt cho MENU (/conv-bat). */
    var enabled by mutableStateOf<Boolean?>(null)
    /**
     * Kept sorted by pos after each loadMenu; an empty list hides the whole preset section of the
     * menu.
     */
    var presets by mutableStateOf<List<MemPreset>>(emptyList())

    /**
     * This is a getter, not a stored field: every use of client builds a new HostClient from the
     * same ctx, session and target.
     */
    private val client get() = HostClient(ctx, session, target)

    /** Kéo /counter và cập nhật thẻ đếm. */
    suspend fun refreshCounter() {
        // The GET and MemCounter.parse both run on the IO dispatcher, and runCatching turns a
        // network or parse failure into null.
        val d = withContext(Dispatchers.IO) {
            runCatching { MemCounter.parse(client.rawGet("api/agsmem/counter?conv_id=$conv")) }.getOrNull()
        } ?: return   // endpoint thiếu/lỗi → giữ số cũ
        // All four fields come from one response, so the badge never mixes values from two polls.
        count = d.count; threshold = d.threshold; dangChay = d.dangChay; bat = d.bat
        // This path only clears saving and never sets it, so a save latch is also released
        // whenever the server reports dangChay false.
        if (!d.dangChay) saving = false
    }

    /** Kéo trạng thái bật + cuống nhớ cho menu. */
    suspend fun loadMenu() {
        // Both requests run one after the other on IO, each in its own runCatching, so a failed
        // conv-bat call still lets presets load, and the reverse.
        withContext(Dispatchers.IO) {
            enabled = runCatching {
                val o = JSONObject(client.rawGet("api/agsmem/conv-bat?conv_id=$conv"))
                // enabled stays null when the key is absent, is JSON null or the call fails, and a
                // null enabled hides the "Tự lưu" row in the menu.
                if (o.has("bat") && !o.isNull("bat")) o.optBoolean("bat") else null
            }.getOrNull()
            presets = runCatching {
                // Presets sit under branch.presets; a missing object or array makes arr null and
                // the loop below runs zero times.
                val arr = JSONObject(client.rawGet("api/cloud/agsmem/branch"))
                    .optJSONObject("branch")?.optJSONArray("presets")
                buildList {
                    for (i in 0 until (arr?.length() ?: 0)) {
                        // The !! cannot throw, because the range is empty whenever arr is null;
                        // entries that are not JSON objects are skipped.
                        val o = arr!!.optJSONObject(i) ?: continue
                        // An empty title becomes null so the menu shows "Không tên". A missing pos
                        // becomes 0, and sortedBy is stable, so presets with equal pos keep the
                        // server's order.
                        add(
                            MemPreset(
                                id = o.str("id"),
                                title = o.str("title").takeIf { it.isNotEmpty() },
                                text = o.str("text"),
                                readonly = o.optBoolean("readonly", false),
                                pos = o.optInt("pos", 0),
                            ),
                        )
                    }
                }
            }.getOrDefault(emptyList()).sortedBy { it.pos }
        }
    }

    /** Ép tắt/bật AGSMem cho CUỘC NÀY. */
    suspend fun setEnabled(on: Boolean) {
        // The POST runs on IO inside runCatching; any call that returns without throwing counts as
        // success.
        runCatching {
            withContext(Dispatchers.IO) {
                client.rawPost("api/agsmem/conv-bat", JSONObject().put("conv_id", conv).put("bat", on).toString())
            }
        }.onSuccess {
            // enabled is set from the requested value, not read back. The refreshCounter call that
            // follows then picks up bat and the counter, so the badge follows any change the
            // server reports, e.g. "7/OFF".
            enabled = on
            onToast("AGSMem: ${if (on) "BẬT" else "TẮT"} cho cuộc chat này")
            refreshCounter()
        }.onFailure { onToast("Không đổi được: ${it.message}") }
    }

    /** Chưng cất tay. HTTP 404/405 → toast hướng dẫn cập nhật AGS. */
    suspend fun saveNow(haptic: () -> Unit) {
        // While saving is true, a second tap only shows this toast and returns without calling the
        // server.
        if (saving) return onToast("Đang chắt lọc, đợi chút…")
        // Set before the IO call so the spinner replaces the floppy icon at once.
        saving = true
        try {
            val outcome = withContext(Dispatchers.IO) { client.chungCat(conv) }
            when (val r = MemSaveResult.parse(outcome)) {
                is MemSaveResult.Out.Toast -> { saving = false; onToast(r.msg) }
                // Both success kinds trigger the haptic, but only the delegated one adds a toast.
                MemSaveResult.Out.Success, MemSaveResult.Out.SuccessDelegated -> {
                    haptic()
                    if (r == MemSaveResult.Out.SuccessDelegated) onToast("Đã giao chưng cất")
                    delay(900)   // chờ chút rồi mới nhả latch
                    saving = false
                }
            }
        } catch (e: HostClient.HostException) {
            // The HostException clause comes before the general Exception clause so that host
            // errors get messages built from their code.
            saving = false
            // 404 and 405 both give the update hint. A code such as 500 with a message starting
            // "HTTP" gives "Lỗi 500 khi chưng cất". Code 0 or a message without that prefix falls
            // through to the message itself, or to the generic text when it is empty.
            onToast(when {
                e.code == 404 || e.code == 405 ->
                    "Máy này cần cập nhật AGS bản mới để chưng cất từ app"
                e.code != 0 && (e.message ?: "").startsWith("HTTP") ->
                    "Lỗi ${e.code} khi chưng cất"
                else -> e.message?.takeIf { it.isNotEmpty() } ?: "Không chưng cất được"
            })
        } catch (e: Exception) {
            saving = false
            onToast("Không gọi được máy chủ: ${e.message}")
        }
        refreshCounter()   // luôn kéo lại công tơ, thành công hay lỗi
    }

    // ---- SOS gọi-lại bằng AI ----

    /** Lấy prompt SOS: không phải cloud thì kéo qua máy chủ, cloud thì kéo /api/app/prompts/;
     *  lỗi thì dùng bản cache, rồi đến câu fallback. */
    suspend fun fetchSos(): String {
        // The same prompt name is used on both paths; only the route and the authentication
        // differ.
        val ten = "ags_sos_nap_ngu_canh"
        val fromServer = withContext(Dispatchers.IO) {
            runCatching {
                // Non-cloud targets ask the host through HostClient, and a blank body counts as
                // nothing.
                if (target !is ConvTarget.Cloud) {
                    client.rawGet("api/cloud/prompts/$ten").takeIf { it.isNotBlank() }
                } else {
                    // Cloud targets send an authorized GET that carries the target's device id in
                    // X-Device-Id and is executed synchronously; use closes the response, and only
                    // a 200 with a non-blank body is kept.
                    val req = session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, "api/app/prompts/$ten"))
                        .header("X-Device-Id", target.deviceId).get().build()
                    session.http.client.newCall(req).execute().use { r ->
                        if (r.code == 200) r.body?.string()?.takeIf { it.isNotBlank() } else null
                    }
                }
            }.getOrNull()
        }
        // Có gì lưu nấy, không có thì cache rồi fallback
        val prefs = ctx.getSharedPreferences("ags.native", 0)
        // Only a fresh non-null prompt overwrites the cache, so the cache always holds the last
        // successful fetch; mode 0 is private to the app.
        if (fromServer != null) prefs.edit().putString("ags_sos_prompt_cache", fromServer).apply()
        // The lookup order is fresh text, then cached text, then SOS_FALLBACK.
        return fromServer ?: prefs.getString("ags_sos_prompt_cache", null) ?: SOS_FALLBACK
    }

    /**
     * Null hides the badge until a counter arrives. For example, count 7 and threshold 10 gives
     * "7/10", bat false gives "7/OFF", and any save or run in progress gives "…", which wins over
     * OFF.
     */
    val badgeText: String? get() {
        val c = count ?: return null
        return when {
            saving || dangChay -> "…"
            bat == false -> "$c/OFF"
            else -> "$c/${threshold}"
        }
    }
    /**
     * A null bat counts as on. With threshold 10, count 9 gives false and count 10 or 12 gives
     * true, unless memory is off, running or saving. This flag drives the red face, the white
     * badge and the animation.
     */
    val badgeDue: Boolean get() {
        val c = count ?: return false
        return bat != false && !dangChay && !saving && c >= threshold
    }

    /**
     * SOS_FALLBACK is the last resort of fetchSos and is never written to the cache.
     */
    companion object {
        // Câu fallback khi không tải được và chưa có cache
        const val SOS_FALLBACK =
            "Hãy nạp lại ngữ cảnh của cuộc chat này: đọc lại lịch sử hỏi–đáp gần đây của chính cuộc " +
            "chat này, sau đó liệt kê tối đa 10 tên gợi ý cho các phần việc đã làm, mỗi tên kèm mốc " +
            "thời gian, xếp mới nhất → cũ nhất."
    }
}

/** Nhóm nút AGSMem trong một pill: nút lưu | nút Cây tri thức | nút ▾ mở menu,
 *  kèm badge Counter ghim ở góc trên trái. */
@Composable
fun ConvMemoryGroup(
    session: AGSSession, target: ConvTarget, convId: Int,
    mockMode: Boolean,
    onToast: (String) -> Unit,
    onInsertText: (String) -> Unit,
    onOpenTree: () -> Unit,
    onMemReady: (ConvMemory) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope(); val hapt = LocalHapticFeedback.current
    // A new ConvMemory is made whenever the cache key or the conversation id changes, with its
    // state reset to null count and no presets. It keeps the onToast lambda passed at creation.
    val mem = remember(target.cacheKey, convId) { ConvMemory(ctx, session, target, convId, onToast) }
    var menuOpen by remember { mutableStateOf(false) }
    // Hands each new instance to the caller once.
    LaunchedEffect(mem) { onMemReady(mem) }
    // Each button has its own source, shared by its clickable and by its pressed-look modifier, so
    // the press look follows the real touch.
    val saveSrc = remember { MutableInteractionSource() }     // nút lưu
    val treeSrc = remember { MutableInteractionSource() }     // nút Cây tri thức
    val menuSrc = remember { MutableInteractionSource() }     // nút ▾ → mở menu
    // Chỉ debug build: cờ intent ép trạng thái đến hạn / tự mở menu ▾.
    val debugDue = if (BuildConfig.DEBUG)
        (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.agsmemDue", false) == true else false
    // Release builds always get false for both flags, and a context that is not an Activity also
    // gives false.
    val debugOpenMenu = if (BuildConfig.DEBUG)
        (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openMemMenu", false) == true else false

    // Keyed on mem and debugDue: a new instance or a new flag value cancels the running poll loop
    // and starts it again.
    LaunchedEffect(mem, debugDue) {
        // mock không có server → đặt sẵn state giả cho menu và badge.
        if (mockMode) {
            // With threshold 10, count 10 makes badgeDue true (red, "10/10"), while count 7 shows
            // "7/10" in normal colours.
            mem.threshold = 10; mem.count = if (debugDue) 10 else 7
            mem.bat = true; mem.enabled = true; mem.dangChay = false
            // Presets are filled only when empty, so restarting this effect keeps a list that is
            // already set.
            if (mem.presets.isEmpty()) mem.presets = listOf(
                MemPreset("__sos__", "Nạp lại ngữ cảnh", "", true, 0),
                MemPreset("p1", "Debater", "Bạn là Debater.", false, 1),
                MemPreset("p2", "Khoá mẫu", "…", true, 2),
            )
            return@LaunchedEffect
        }
        // loadMenuRetry runs as a child coroutine so the counter poll starts without waiting for
        // it; both end when the effect is cancelled.
        launch { loadMenuRetry(mem) }
        // Đọc Counter ngay rồi cứ 60s đọc lại.
        mem.refreshCounter()
        // The loop never ends by itself; it stops only when the effect leaves composition or its
        // keys change.
        while (true) { delay(60_000); mem.refreshCounter() }
    }
    // Opens the menu once when the debug flag is true.
    LaunchedEffect(debugOpenMenu) { if (debugOpenMenu) menuOpen = true }

    // Read during composition, so the face, icon colour, badge and animation effect recompose
    // whenever count, threshold, bat, dangChay or saving changes.
    val due = mem.badgeDue
    // animator_duration_scale = 0 → người dùng đã tắt hiệu ứng.
    val reduceMotion = remember {
        runCatching {
            Settings.Global.getFloat(ctx.contentResolver, "animator_duration_scale", 1f) == 0f
        }.getOrDefault(false)
    }
    // pulse scales the icon; flip is its Y rotation in degrees.
    val pulse = remember { Animatable(1f) }
    val flip = remember { Animatable(0f) }
    // Đến hạn: phóng to 5 nhịp rồi lật đĩa 2 vòng, lặp mãi; ngược lại trả về trạng thái nghỉ.
    LaunchedEffect(due, reduceMotion) {
        // One loop is 5 pulses of 299 ms out and 299 ms back (about 2.99 s), then 2 turns of 704
        // ms (about 1.41 s), about 4.4 s in all. When due turns false, the effect restarts in the
        // else branch, which snaps both values to rest even mid-animation.
        if (due && !reduceMotion) {
            while (true) {
                repeat(5) {
                    pulse.animateTo(1.32f, tween(299))
                    pulse.animateTo(1f, tween(299))
                }
                repeat(2) {
                    // Snapping to 0 before each turn makes the second turn animate 0→360 again
                    // instead of finishing at once at 360.
                    flip.snapTo(0f)
                    flip.animateTo(360f, tween(704))
                }
                flip.snapTo(0f)
            }
        } else {
            pulse.snapTo(1f)
            flip.snapTo(0f)
        }
    }

    // The 7dp top padding matches the badge's -7dp offset, so the badge top lines up with this
    // Box's top edge. The 6dp start padding against the -8dp offset lets it stick out 2dp on the
    // left.
    Box(Modifier.padding(start = 6.dp, top = 7.dp, end = 2.dp), contentAlignment = Alignment.TopStart) {
        Row(Modifier.height(34.dp).clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically) {
            // indication = null turns off the default ripple, and memSaveFace draws the pressed
            // look from the same saveSrc instead. The icon is white on the red face;
            // graphicsLayer's cameraDistance scales with density to keep the Y flip from looking
            // stretched.
            Box(Modifier.widthIn(min = 48.dp).fillMaxHeight()
                .memSaveFace(due, saveSrc)
                .clickable(interactionSource = saveSrc, indication = null) {
                    hapt.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // In mock mode a tap only shows a toast and never calls saveWithHaptic.
                    if (mockMode) onToast("Mock: Đã chắt") else scope.launch { saveWithHaptic(mem, hapt) }
                }
                .padding(horizontal = 10.dp)
                .semantics(mergeDescendants = false) { contentDescription = "Lưu vào bộ nhớ" },
                contentAlignment = Alignment.Center) {
                // Đang lưu: spinner thay đĩa mềm.
                if (mem.saving) CircularProgressIndicator(modifier = Modifier.size(16.dp),
                    color = Color.Black, strokeWidth = 1.5.dp)
                else FloppyIcon(if (due) Color.White else Color.Black, modifier = Modifier.scale(pulse.value)
                    .graphicsLayer { rotationY = flip.value; cameraDistance = 12f * density })
            }
            // A 1dp divider between buttons, in the same tint as the pill border.
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.16f)))
            // The tree button touches no server, so it behaves the same in mock mode.
            Box(Modifier.width(42.dp).fillMaxHeight()
                .keySunk(treeSrc)
                .clickable(interactionSource = treeSrc, indication = null) {
                    hapt.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onOpenTree()
                },
                contentAlignment = Alignment.Center) {
                Image(painterResource(R.drawable.agsmem_nao_mam), "Cây tri thức",
                    Modifier.size(20.dp))
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.16f)))
            Box(Modifier.width(42.dp).fillMaxHeight()
                .keySunk(menuSrc)
                .clickable(interactionSource = menuSrc, indication = null) {
                    menuOpen = true
                    // The menu opens at once; loadMenuTask runs in the background and is skipped
                    // in mock mode.
                    if (!mockMode) scope.launch { loadMenuTask(mem) }
                }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.KeyboardArrowDown, "Menu AGSMem", modifier = Modifier.size(18.dp),
                    tint = Color.White.copy(alpha = .92f))
                // The menu is declared inside the ▾ button's Box, so it is anchored to that
                // button.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Ô tick "Tự lưu" theo trạng thái enabled của server.
                    mem.enabled?.let { tuSet ->
                        DropdownMenuItem(text = { Text("Tự lưu") },
                            onClick = { menuOpen = false; if (!mockMode)
                                scope.launch { toggleEnabled(mem, tuSet) } },
                            leadingIcon = { Icon(if (tuSet) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                null, modifier = Modifier.size(18.dp)) })
                    }
                    // This item closes the menu and calls the same onOpenTree as the tree button.
                    DropdownMenuItem(text = { Text("Cây tri thức") },
                        onClick = { menuOpen = false; onOpenTree() },
                        leadingIcon = { Icon(painterResource(R.drawable.agsmem_nao_mam),
                            null, modifier = Modifier.size(18.dp),
                            tint = Color.Unspecified) })
                    // The header and preset rows appear only after presets have loaded or been set
                    // in mock mode.
                    if (mem.presets.isNotEmpty()) {
                        Text("Phân vai Agents",
                            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            color = Color.White.copy(alpha = .5f), fontSize = 12.sp)
                        // napLai is checked before readonly, so a preset that has both flags set
                        // is still insertable through insertSos.
                        mem.presets.forEach { pr ->
                            if (pr.napLai) {
                                // This item inserts through insertSos. Unlocked items
                                // instead insert pr.text directly.
                                DropdownMenuItem(text = { Text(pr.title ?: "Không tên") },
                                    onClick = { menuOpen = false; scope.launch { insertSos(onInsertText, mem) } },
                                    leadingIcon = { Icon(painterResource(R.drawable.lock_key),
                                        null, modifier = Modifier.size(14.dp),
                                        tint = Color.Unspecified) })
                            } else if (pr.readonly) {
                                // A read-only preset is shown with a closed lock but disabled, so
                                // tapping it neither inserts text nor closes the menu.
                                DropdownMenuItem(text = { Text(pr.title ?: "Không tên") },
                                    onClick = { },   // disabled, nuốt tap
                                    leadingIcon = { Icon(painterResource(R.drawable.lock_closed),
                                        null, modifier = Modifier.size(14.dp),
                                        tint = Color.Unspecified) }, enabled = false)
                            } else {
                                // An unlocked preset inserts its text as it is and closes the
                                // menu.
                                DropdownMenuItem(text = { Text(pr.title ?: "Không tên") },
                                    onClick = { menuOpen = false; onInsertText(pr.text) },
                                    leadingIcon = { Icon(painterResource(R.drawable.lock_open),
                                        null, modifier = Modifier.size(14.dp),
                                        tint = Color.Unspecified) })
                            }
                        }
                    }
                }
            }
        }

        // Badge Counter ghim góc trên trái pill.
        mem.badgeText?.let { txt ->
            Text(txt,
                Modifier.align(Alignment.TopStart).offset(x = (-8).dp, y = (-7).dp)
                    .height(14.dp).wrapContentHeight(Alignment.CenterVertically)
                    .clip(RoundedCornerShape(50))
                    .background(if (due) Color.White else Color(0.34f, 0.89f, 1f))
                    .border(1.dp, Color.Black.copy(alpha = 0.35f), RoundedCornerShape(50)).padding(horizontal = 4.dp),
                // Monospace làm phình line-height: khoá lineHeight + căn giữa, bỏ font padding.
                color = if (due) Color(0xFFFF3B30) else Color.Black,
                fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace,
                lineHeight = 10.sp, maxLines = 1,
                style = TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)))
        }
    }
}

/** Mặt nút lưu: gradient xanh (thường) / đỏ (đến hạn), tối lại khi đang nhấn, kèm viền sáng trên và bóng dưới. */
@Composable
private fun Modifier.memSaveFace(due: Boolean, src: InteractionSource): Modifier {
    // The pressed state comes from the same source that the button's clickable reports into.
    val sunk by src.collectIsPressedAsState()
    // Due is checked first, and with sunk before without. Pressed gradients run dark to light, the
    // reverse of the resting ones, so the key looks pushed in.
    val brush = when {
        due && sunk -> Brush.verticalGradient(listOf(Color(0.52f, 0.05f, 0.08f), Color(0.92f, 0.3f, 0.3f)))
        due -> Brush.verticalGradient(listOf(Color(0.95f, 0.36f, 0.36f), Color(0.7f, 0.1f, 0.12f)))
        sunk -> Brush.verticalGradient(listOf(Color(0.1f, 0.42f, 0.2f), Color(0.4f, 0.85f, 0.5f)))
        else -> Brush.verticalGradient(listOf(Color(0.55f, 0.95f, 0.6f), Color(0.18f, 0.72f, 0.35f)))
    }
    // drawBehind follows background in the chain, so the strips paint over the gradient but under
    // the button's icon.
    return background(brush).drawBehind {
        // An 11dp top strip fades from topColor to transparent and a 9dp bottom strip fades from
        // transparent to botColor. Pressing swaps the light top and dark bottom for a dark top and
        // light bottom.
        val top = 11.dp.toPx()
        val bot = 9.dp.toPx()
        val topColor = if (sunk) Color.Black.copy(alpha = 0.42f)
            else Color.White.copy(alpha = if (due) 0.45f else 0.5f)
        drawRect(Brush.verticalGradient(listOf(topColor, Color.Transparent), 0f, top),
            size = Size(size.width, top))
        val botColor = if (sunk) Color.White.copy(alpha = 0.3f)
            else Color.Black.copy(alpha = if (due) 0.3f else 0.28f)
        // The gradient's start and end y are absolute pixels, so the fade spans only the bottom
        // strip.
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, botColor), size.height - bot, size.height),
            topLeft = Offset(0f, size.height - bot), size = Size(size.width, bot))
    }
}

/** Hiệu ứng phím bấm chìm: chỉ vẽ khi [src] đang được nhấn. */
@Composable
private fun Modifier.keySunk(src: InteractionSource): Modifier {
    val sunk by src.collectIsPressedAsState()
    // Unpressed buttons get the modifier unchanged and show only the pill's translucent fill.
    if (!sunk) return this
    // Draws the same pressed fill and strips as memSaveFace's sunk case, without the colour face.
    return background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.White.copy(alpha = 0.1f))))
        .drawBehind {
            val top = 11.dp.toPx()
            val bot = 9.dp.toPx()
            drawRect(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.42f), Color.Transparent), 0f, top),
                size = Size(size.width, top))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.3f)),
                size.height - bot, size.height),
                topLeft = Offset(0f, size.height - bot), size = Size(size.width, bot))
        }
}

/** Biểu tượng đĩa mềm vẽ bằng Canvas, nét theo [color]. */
@Composable
fun FloppyIcon(color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes before size(18.dp), so its scale and graphicsLayer rotation act
    // on this 18dp canvas.
    Canvas(modifier = modifier.size(18.dp)) {
        val w = size.width; val h = size.height
        // The outline is inset 2px so the stroke is not cut by the canvas edge, and the top-right
        // corner is cut diagonally. At density 3 the canvas is 54px, so the cut runs from (42.1,
        // 2) to (52, 11.9).
        val d = Path().apply {
            moveTo(2f, 2f); lineTo(w * 0.78f, 2f); lineTo(w - 2f, h * 0.22f)
            lineTo(w - 2f, h - 2f); lineTo(2f, h - 2f); close()
        }
        // density * 2 / 2 is density pixels, i.e. 1dp, or 3px at density 3.
        drawPath(d, color, style = Stroke(density * 2f / 2f))
        // The upper rectangle spans 0.30w to 0.68w and the top 0.26h below the 2px inset, with a
        // 0.8dp stroke.
        drawRect(color, Offset(w * 0.30f, 2f), Size(w * 0.38f, h * 0.26f),
            style = Stroke(density * 1.6f / 2f))
        // The lower rectangle runs from 0.52h to 0.92h and from 0.22w to 0.78w; its corner radius
        // of 1.5 is in pixels, not dp.
        drawRoundRect(color, Offset(w * 0.22f, h * 0.52f), Size(w * 0.56f, h * 0.40f),
            cornerRadius = CornerRadius(1.5f),
            style = Stroke(density * 1.6f / 2f))
    }
}
