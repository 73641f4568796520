/*
 * Compose UI for host and app updates: a red banner offering a host update for a conversation
 * target, a strip for module updates, a full-screen overlay while the app updates itself, and a
 * form for the target's update mode. Every piece reads its state from HostUpdateCenter during
 * composition and sends taps back to it (beginUpdate, updateModules, dismissModuleState, refresh).
 * The banner registers itself with HostUpdateCenter.watch when its lifecycle owner starts. It
 * unregisters on stop or when it leaves composition. The banner hides once HostUpdateCenter.runs
 * holds an entry for the target's cacheKey.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.R
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostUpdateLogic
import com.selvalio.ags.net.ModuleState
import com.selvalio.ags.net.SelfUpdateRun
import kotlin.Triple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Red is the host-banner background; Orange/OrangeText and Green/GreenText are background and text
 * pairs chosen together in ModuleUpdateBanner.
 */
private val Red = Color(0xFFC62828)
private val Orange = Color(0xFFF59E0A)
private val OrangeText = Color(0xFF1A1205)
private val Green = Color(0xFF17A34A)
private val GreenText = Color(0xFF052E17)

/** Banner "máy chủ có bản cập nhật". Tự watch/unwatch theo vòng đời. */
@Composable
fun HostUpdateBanner(session: AGSSession, target: ConvTarget) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Remembered so the "ags.native" preferences object is looked up once, not on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE) }
    // The preference key does not include the target, so collapsing the banner for one target also
    // starts every other target's banner collapsed.
    var collapsed by remember { mutableStateOf(prefs.getBoolean("ags.native.hostUpdateBannerCollapsed", false)) }

    // Watch/unwatch tied to this banner's lifecycle.
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // The effect re-runs when the target's cacheKey, the lifecycle owner or the signed-in state
    // changes. Before each re-run, the previous onDispose removes the old observer and unwatches
    // the old target.
    DisposableEffect(target.cacheKey, owner, session.isSignedIn()) {
        // Watch happens only on ON_START while signed in, but ON_STOP always unwatches.
        // addObserver replays events up to the owner's current state, so an already-started screen
        // gets ON_START at once.
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            if (e == androidx.lifecycle.Lifecycle.Event.ON_START && session.isSignedIn()) {
                com.selvalio.ags.net.HostUpdateCenter.watch(ctx, session, target)
            }
            if (e == androidx.lifecycle.Lifecycle.Event.ON_STOP) com.selvalio.ags.net.HostUpdateCenter.unwatch(target)
        }
        owner.lifecycle.addObserver(obs)
        // True only in debug builds, and only when the context is an Activity whose launch intent
        // sets either seed extra. With any other context type the casts give null and this is
        // false.
        val keepDebugSeed = com.selvalio.ags.BuildConfig.DEBUG &&
            ((ctx as? android.app.Activity)?.intent?.getBooleanExtra("ags.debug.seedHostUpdate", false) == true ||
                (ctx as? android.app.Activity)?.intent?.getBooleanExtra("ags.debug.seedModuleBanCu", false) == true)
        // Signed out → clear everything, except for debug seed launches.
        if (!session.isSignedIn() && !keepDebugSeed) com.selvalio.ags.net.HostUpdateCenter.clearAll()
        // Removing the observer first means no later lifecycle event can re-watch a target this
        // banner no longer shows.
        onDispose {
            owner.lifecycle.removeObserver(obs)
            com.selvalio.ags.net.HostUpdateCenter.unwatch(target)
        }
    }

    // info is null until HostUpdateCenter has data for this target, and a null info keeps the
    // banner hidden.
    val info = com.selvalio.ags.net.HostUpdateCenter.info(target)
    // Hidden while an update run is recorded for this cacheKey, so the offer disappears once
    // beginUpdate has started a run.
    val show = info?.available == true && com.selvalio.ags.net.HostUpdateCenter.runs[target.cacheKey] == null

    if (show) {
        // Collapsed form: a 36dp red square at the right edge holding a mirrored chevron. Tapping
        // it expands the banner and saves false.
        if (collapsed) {
            Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.CenterEnd) {
                Box(Modifier.size(36.dp).background(Red), contentAlignment = Alignment.Center) {
                    Chevron(flipped = true) { collapsed = false; prefs.edit().putBoolean("ags.native.hostUpdateBannerCollapsed", false).apply() }
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth().background(Red),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only this weighted column starts the update. The collapse chevron sits beside it
                // in the Row, so tapping the chevron never triggers beginUpdate.
                Column(
                    Modifier
                        .weight(1f)
                        .clickable {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            com.selvalio.ags.net.HostUpdateCenter.beginUpdate(ctx, session, target)
                        }
                        .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Để rõ chatbox nào được update.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.2f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Icon(Icons.Default.Computer, null, Modifier.size(14.dp), tint = Color.White)
                            Text(target.label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
                        }
                        // Label text for the latest host version comes from
                        // HostUpdateLogic.redBanner. The chip before it names which target the
                        // update applies to.
                        Text(HostUpdateLogic.redBanner(info.latest), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                            maxLines = 1)
                    }
                    Text("Bấm để update. Cuộc chat sẽ dừng!", color = Color.White.copy(alpha = 0.9f),
                        fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                // Chevron thu gọn banner.
                Chevron(flipped = false) { collapsed = true; prefs.edit().putBoolean("ags.native.hostUpdateBannerCollapsed", true).apply() }
            }
        }
    }

    // Composed whether the host banner is shown, collapsed or hidden, so module state stays
    // visible during a host update run.
    ModuleUpdateBanner(session, target)
}

/**
 * A 36dp tap target around a 14dp icon. flipped mirrors the one drawable horizontally with scaleX
 * = -1 instead of using a second asset.
 */
@Composable
private fun Chevron(flipped: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(R.drawable.ic_chevron_double), null,
            Modifier.size(14.dp).graphicsLayer { scaleX = if (flipped) -1f else 1f },   // mirror ngang khi flipped
            tint = Color.White,
        )
    }
}

/** Dòng cập nhật module tự cấu hình. */
@Composable
fun ModuleUpdateBanner(session: AGSSession, target: ConvTarget) {
    val ctx = LocalContext.current
    val state = com.selvalio.ags.net.HostUpdateCenter.moduleStates[target.cacheKey]
    val mods = com.selvalio.ags.net.HostUpdateCenter.info(target)?.modules ?: emptyList()

    // The target's module state picks text and colours. With no state, the text is the module
    // count from info, or null when info is missing or lists no modules.
    val (text, bg, fg) = when (state) {
        ModuleState.Installing -> Triple("Đang cập nhật module…", Orange, OrangeText)
        is ModuleState.Done -> Triple("Đã cập nhật: ${state.names} — bấm để ẩn", Green, GreenText)
        is ModuleState.Failed -> Triple("Cập nhật module hỏng: ${state.msg} — bấm để ẩn", Orange, OrangeText)
        null -> Triple(if (mods.isEmpty()) null else HostUpdateLogic.moduleCount(mods.size), Orange, OrangeText)
    }
    // Early return: nothing is drawn when there is no module state and no module to offer.
    if (text == null) return
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .clickable {
                // With no state, a tap starts updateModules. Done or Failed is dismissed on tap,
                // and taps during Installing do nothing, so one install cannot be started twice
                // from here.
                if (state == null) com.selvalio.ags.net.HostUpdateCenter.updateModules(ctx, session, target)
                else if (state != ModuleState.Installing) com.selvalio.ags.net.HostUpdateCenter.dismissModuleState(target)
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the strip's text colour and appears only while installing.
        if (state == ModuleState.Installing) {
            CircularProgressIndicator(Modifier.size(14.dp), color = fg, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}

/**
 * Overlay khi cập nhật app AGS; tự đóng khi run kết thúc.
 */
@Composable
fun SelfUpdateOverlay(run: SelfUpdateRun, version: String, onClose: () -> Unit) {
    // Keyed on finished, so the effect runs again when that flag changes. onClose is called once
    // it is true, including on first composition if the run has already ended.
    LaunchedEffect(run.finished) { if (run.finished) onClose() }   // run kết thúc → tự đóng
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
        .clickable(enabled = run.errorText != null, onClick = {}), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFF2C2C2E)).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Copied to a local so the null check smart-casts it to String for the Text below.
            val errorText = run.errorText
            if (errorText != null) {
                Icon(Icons.Default.Warning, null, Modifier.size(34.dp), tint = Color(0xFFFF9F0A))
                Text("Cập nhật hỏng", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(errorText, color = Color(0xFF8E8E93), fontSize = 13.sp, textAlign = TextAlign.Center)
                // Nút đóng thủ công khi lỗi.
                androidx.compose.material3.TextButton(onClick = onClose) { Text("Thoát") }
            } else {
                CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                // An empty version drops the suffix; "2.1" gives "Đang cập nhật AGS v2.1".
                Text("Đang cập nhật AGS${if (version.isEmpty()) "" else " v$version"}",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The bar clamps overall to 0..1, but the percent text below does not clamp. toInt
                // truncates, so 0.457 shows 45%.
                androidx.compose.material3.LinearProgressIndicator(
                    progress = { run.overall.toFloat().coerceIn(0f, 1f) }, modifier = Modifier.width(220.dp),
                )
                // Tabular figures keep digit widths equal, so the percent text does not jitter as
                // it counts.
                Text("${(run.overall * 100).toInt()}%", color = Color(0xFF8E8E93), fontSize = 12.sp,
                    style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
            }
        }
    }
}

/**
 * Cấu hình tự cập nhật AGS trên máy: chỉ nhắc khi có bản mới, hoặc tự cập nhật vào giờ hẹn (có thể
 * chờ máy rảnh). Lưu qua `api/updates/che-do`; có lịch tự cập nhật đang hẹn thì cho huỷ lần đó.
 */
@Composable
fun CauHinhCapNhatView(session: AGSSession, target: ConvTarget, info: HostUpdateLogic.Info) {
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // All four fields are seeded from info once. remember has no key, so a later refresh with new
    // info does not overwrite the user's edits.
    var cheDo by remember { mutableStateOf(info.cheDo) }
    var gio by remember { mutableStateOf(info.gio) }
    var choRanh by remember { mutableStateOf(info.choRanh) }
    var loi by remember { mutableStateOf("") }
    var dang by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Cập nhật AGS trên ${target.label}", fontWeight = FontWeight.SemiBold)
        // Only two modes exist, "nhac" and "ranh"; the time field and the idle switch appear only
        // for "ranh".
        listOf("nhac" to "Nhắc khi có bản mới", "ranh" to "Tự cập nhật vào giờ hẹn").forEach { (k, chu) ->
            Row(Modifier.fillMaxWidth().clickable { cheDo = k }, verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.RadioButton(cheDo == k, { cheDo = k })
                Text(chu)
            }
        }
        if (cheDo == "ranh") {
            // Input is cut to five characters, the length of HH:MM. gioHopLe marks the field as an
            // error while the time is not valid.
            androidx.compose.material3.OutlinedTextField(gio, { gio = it.take(5) }, Modifier.fillMaxWidth(),
                label = { Text("Giờ (HH:MM)") }, singleLine = true, isError = !com.selvalio.ags.net.DaiCapNhatThuan.gioHopLe(gio))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Chờ máy rảnh (không có phiên đang làm)", Modifier.weight(1f))
                androidx.compose.material3.Switch(choRanh, { choRanh = it })
            }
        }
        if (loi.isNotEmpty()) Text(loi, color = Color(0xFFFF453A), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // dang disables Lưu while the request runs, and the old error is cleared first. The
            // JSON always carries che_do, gio and cho_ranh, so gio is sent even in "nhac" mode.
            androidx.compose.material3.TextButton(onClick = {
                dang = true; loi = ""
                scope.launch {
                    val body = org.json.JSONObject().put("che_do", cheDo).put("gio", gio).put("cho_ranh", choRanh).toString()
                    // The request runs on Dispatchers.IO. On success HostUpdateCenter.refresh
                    // reloads the target's info.
                    runCatching { withContext(Dispatchers.IO) { com.selvalio.ags.net.datCheDoErrCoroutine(ctx.applicationContext, session, target, body) } }
                        .onSuccess { com.selvalio.ags.net.HostUpdateCenter.refresh(ctx, session, target) }
                        .onFailure { e ->
                            val h = e as? com.selvalio.ags.net.HostClient.HostException
                            // Non-HostException failures pass code 0. If loiLuu returns an empty
                            // string, the fixed fallback message is shown.
                            loi = com.selvalio.ags.net.DaiCapNhatThuan.loiLuu(h?.code ?: 0, e.message)
                                .ifEmpty { "Máy này cần cập nhật AGS mới chỉnh được." }
                        }
                    // Reached after either outcome because runCatching holds the failure, so the
                    // button is always re-enabled.
                    dang = false
                }
            }, enabled = !dang && (cheDo != "ranh" || com.selvalio.ags.net.DaiCapNhatThuan.gioHopLe(gio))) { Text("Lưu") }
            // Shown only when info.coCua is set. The tap calls huyTuDongCoroutine and then
            // refreshes, so the button disappears once the refreshed info clears coCua.
            if (info.coCua) androidx.compose.material3.TextButton(onClick = {
                scope.launch {
                    com.selvalio.ags.net.huyTuDongCoroutine(ctx.applicationContext, session, target)
                    com.selvalio.ags.net.HostUpdateCenter.refresh(ctx, session, target)
                }
            }) { Text("Huỷ lần tự cập nhật đã hẹn") }
        }
    }
}
