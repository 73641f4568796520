/*
 * Shows a remote-relay control in the chat top bar and a full-screen sheet that manages the relay
 * on the host behind a ConvTarget. The button polls api/relay/status every 30 seconds and pulses
 * its icon while the host reports running; a tap is passed on through onTap. The sheet keeps its
 * own status, busy, error, confirmation and toast state. It reads the relay state through refresh
 * and changes it through power and supportLink, which call api/relay/start, api/relay/stop and
 * api/relay/support-link. In mock mode neither composable calls the network. The button and the
 * sheet do not share state, so the button only shows a change after its next poll.
 */
package com.selvalio.ags.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Immutable snapshot of the host's relay JSON; supportUrl and error become null when their key is
 * missing or empty.
 */
private data class RelayStatus(
    val running: Boolean,
    val connected: Boolean,
    val supportUrl: String?,
    val error: String?,
) {
    /**
     * connected is checked before running, so a status with connected true and running false still
     * shows the connected text.
     */
    fun subtitle(): String = when {
        connected -> "Đã nối — các agent khác gửi việc vào máy này được"
        running -> "Đang nối…"
        else -> "Tắt — các agent khác không nhắn tới được"
    }

    companion object {
        /**
         * Returns null on malformed JSON so each caller picks its own fallback. fallbackRunning is
         * used only when the "running" key is absent: {"connected":true} with fallback true gives
         * running=true and connected=true.
         */
        fun parse(json: String, fallbackRunning: Boolean): RelayStatus? {
            val j = try { JSONObject(json) } catch (_: Exception) { return null }
            return RelayStatus(
                running = j.optBoolean("running", fallbackRunning),
                connected = j.optBoolean("connected", false),
                supportUrl = j.optString("support_url").takeIf { it.isNotEmpty() },
                error = j.optString("error").takeIf { it.isNotEmpty() },
            )
        }
    }
}

/** Top-bar button: remote-access icon on a red gradient that pulses while the relay is running. */
@Composable
fun RelayHeaderButton(
    session: AGSSession,
    target: ConvTarget,
    mockMode: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Starts false, so the button shows the grey idle look until the first successful poll.
    var running by remember { mutableStateOf(false) }

    // Poll status on appear + every 30s. Mock never calls out and stays idle.
    LaunchedEffect(target.cacheKey, mockMode) {
        // The loop ends only when the effect is cancelled. That happens when the button leaves
        // composition, or when cacheKey or mockMode changes, which also restarts polling at once.
        while (true) {
            if (!mockMode) {
                val fetched = withContext(Dispatchers.IO) {
                    try {
                        // A new HostClient is built on each poll, unlike the sheet, which
                        // remembers one per cacheKey.
                        val json = HostClient(ctx, session, target).rawGet("api/relay/status")
                        JSONObject(json).optBoolean("running", false)
                    } catch (_: Exception) {
                        null
                    }
                }
                // A failed request or unparsable body gives null, so the last known value stays
                // instead of flipping to off on a passing error.
                if (fetched != null) running = fetched
            }
            // The wait starts after the fetch, so the real interval is 30 seconds plus the request
            // time.
            delay(30_000)
        }
    }

    // Pulse while running.
    val beat by rememberInfiniteTransition(label = "relay")
        .animateFloat(
            initialValue = 1f, targetValue = 1.22f,
            animationSpec = infiniteRepeatable(tween(575), RepeatMode.Reverse),
            label = "beat",
        )
    // Red vertical gradient when running; otherwise both stops are the same translucent white,
    // giving a flat fill.
    val gradient = if (running) {
        listOf(Color(0.95f, 0.36f, 0.36f), Color(0.70f, 0.10f, 0.12f))
    } else {
        listOf(Color.White.copy(alpha = 0.10f), Color.White.copy(alpha = 0.10f))
    }
    Box(
        modifier = modifier
            .width(36.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(gradient))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
            .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onTap() },
        contentAlignment = Alignment.Center,
    ) {
        // The infinite transition always runs, scaling from 1 to 1.22 and back over 575 ms each
        // way. When the relay is not running the icon is pinned at 1f, so the animation has no
        // visible effect.
        Box(modifier = Modifier.scale(if (running) beat else 1f)) {
            PromptSvg("remote-access.svg", 18.dp,
                if (running) Color.White else Color.White.copy(alpha = 0.92f),
                if (running) "Remote relay: đang bật" else "Remote relay: đang tắt")
        }
    }
}

/** Relay settings sheet for the host behind [target]. */
@Composable
fun RelaySheet(
    session: AGSSession,
    target: ConvTarget,
    mockMode: Boolean,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Remembered per cacheKey and shared by refresh, power and supportLink.
    val client = remember(target.cacheKey) { HostClient(ctx, session, target) }

    // Null means not read yet. While it is null, the switch is disabled and the subtitle shows the
    // loading text.
    var status by remember { mutableStateOf<RelayStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Turning the relay off goes through the AlertDialog below; turning it on starts at once.
    var confirmStop by remember { mutableStateOf(false) }
    // Cleared two seconds after being set by the effect keyed on it.
    var toast by remember { mutableStateOf<String?>(null) }

    suspend fun refresh() {
        // In mock mode the placeholder is only seeded once, so a mock toggle made through power is
        // not overwritten by later refreshes.
        if (mockMode) { if (status == null) status = RelayStatus(false, false, null, null); return }
        val json = withContext(Dispatchers.IO) { runCatching { client.rawGet("api/relay/status") }.getOrNull() }
        // Network failures only set the error text; the last status stays on screen.
        if (json == null) { errorText = "Không đọc được trạng thái relay"; return }
        // The previous running value is passed as fallback, so a response without "running" keeps
        // the switch where it was.
        status = RelayStatus.parse(json, status?.running == true)
        if (status == null) {
            // If parsing fails, an all-off placeholder replaces the status, so the switch becomes
            // usable instead of staying disabled.
            status = RelayStatus(false, false, null, null)
            errorText = "Không đọc được trạng thái relay"
        } else {
            // Clears any earlier error when the host reports none.
            errorText = status?.error
        }
    }

    suspend fun power(on: Boolean) {
        // busy is set before any suspension, so the switch and link row are disabled for the whole
        // call.
        busy = true
        try {
            if (mockMode) {
                status = RelayStatus(on, on, status?.supportUrl, null)
            } else {
                withContext(Dispatchers.IO) {
                    if (on) {
                        val body = JSONObject()
                        // Gate targets pass their base URL as local_url.
                        (target as? ConvTarget.Gate)?.let { body.put("local_url", it.baseUrl) }
                        client.rawPost("api/relay/start", body.toString())
                    } else {
                        client.rawPost("api/relay/stop", "{}")
                    }
                }
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The 1.5-second wait comes before reading the state back, so the switch shows
                // what the host reports, not the value requested.
                delay(1500)
                refresh()
            }
        } catch (e: Exception) {
            errorText = e.message
            // After a failed start or stop, the status is read again so the switch matches the
            // host.
            refresh()
        } finally {
            // Runs on success, failure and cancellation, so the controls are always enabled again.
            busy = false
        }
    }

    suspend fun supportLink() {
        busy = true
        try {
            if (mockMode) {
                // The mock produces a running, connected status with a fixed link so the link card
                // can be shown offline.
                status = RelayStatus(true, true, "https://ags.example/support/mock", null)
            } else {
                val json = withContext(Dispatchers.IO) {
                    // Only the request is wrapped; a failure becomes null and shows the error text
                    // instead of throwing.
                    runCatching { client.rawPost("api/relay/support-link", "{}") }.getOrNull()
                }
                if (json == null) {
                    errorText = "Không tạo được link"
                } else {
                    // The reply is parsed as a full status, so
                    // {"running":true,"connected":true,"support_url":"…"} updates the switch and
                    // shows the link card. An unparsable reply keeps the previous status.
                    status = RelayStatus.parse(json, status?.running == true) ?: status
                }
            }
        } finally {
            busy = false
        }
    }

    // Reads the status once when the sheet enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Keyed on toast, so a new message starts a fresh two-second timer. Setting the same text
    // again does not restart it.
    LaunchedEffect(toast) { if (toast != null) { delay(2000); toast = null } }

    // Full-screen dialog: the platform width and window insets are turned off, and
    // dialogStatusPadding handles spacing instead.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        DarkDialogBars(android.graphics.Color.BLACK)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Column(Modifier.fillMaxSize().dialogStatusPadding()) {
                Box(Modifier.fillMaxWidth().height(48.dp)) {
                    Text("Remote relay", modifier = Modifier.align(Alignment.Center), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("Xong", color = AgsColors.blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.CenterEnd).clickable { onDismiss() }.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                // weight(1f) lets the scrolling area take all the height under the 48 dp header.
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1C1C1E))) {
                        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("Remote relay", fontSize = 17.sp, color = Color.White)
                                Text(status?.subtitle() ?: "Đang đọc…", fontSize = 12.sp, color = Color(0xFF8E8E93))
                            }
                            // Turning the switch on calls power(true) directly. Turning it off
                            // only raises confirmStop, so the switch stays on until the host
                            // reports otherwise.
                            Switch(
                                checked = status?.running == true,
                                enabled = !busy && status != null,
                                onCheckedChange = { v -> if (v) scope.launch { power(true) } else confirmStop = true },
                                colors = SwitchDefaults.colors(uncheckedThumbColor = Color(0xFFD1D1D6), uncheckedTrackColor = Color(0xFF48484A), uncheckedBorderColor = Color(0xFF8E8E93)),
                            )
                        }
                    }
                    Text("Bật để agent ở máy khác gửi việc vào máy này. Tắt thì các agent khác không nhắn tới được.", modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFF8E8E93), fontSize = 13.sp)

                    // The link section is shown only when the host returned a non-empty
                    // support_url.
                    status?.supportUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                        Text("LINK HỖ TRỢ 24H", modifier = Modifier.padding(start = 16.dp), color = Color(0xFF8E8E93), fontSize = 13.sp)
                        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1C1C1E)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            SelectionContainer {
                                Text(url, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                            }
                            Text("Sao chép", color = AgsColors.blue, fontSize = 16.sp, modifier = Modifier.clickable {
                                // Copies the link to the system clipboard and confirms with the
                                // toast overlay.
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("AGS", url))
                                toast = "Đã chép link"
                            })
                        }
                    }

                    // Clickable only when not busy and the relay is running; the text colour below
                    // follows the same condition.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1C1C1E)).clickable(enabled = !busy && status?.running == true) { scope.launch { supportLink() } }.padding(16.dp)) {
                        Text(
                            "🔗  Tạo link hỗ trợ 24h",
                            color = if (busy || status?.running != true) Color(0xFF8E8E93) else AgsColors.blue,
                            fontSize = 17.sp,
                        )
                    }
                    // Shows the last refresh or request error, or the host's own error field.
                    errorText?.let { Text(it, color = AgsColors.orange, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
                }
            }
            // Placed after the Column inside the outer Box, so it draws above the content near the
            // top.
            toast?.let {
                Text(
                    it,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 90.dp).clip(RoundedCornerShape(50)).background(Color(0xFF2C2C2E)).padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 14.sp,
                )
            }
        }
    }

    if (confirmStop) {
        // Drawn outside the full-screen Dialog. Confirming clears the flag before calling
        // power(false); cancelling or dismissing leaves the relay running.
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = { TextButton(onClick = { confirmStop = false; scope.launch { power(false) } }) { Text("Tắt") } },
            dismissButton = { TextButton(onClick = { confirmStop = false }) { Text("Hủy") } },
            title = { Text("Tắt remote relay?") },
            text = { Text("Tắt relay sẽ ngắt mọi agent đang kết nối.") },
        )
    }
}
