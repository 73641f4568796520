/*
 * Offers the same debug actions in two Compose forms: a floating bubble you can drag, with a
 * dropdown menu, and an inline column of buttons. Both read state flows on DebugHub through
 * collectAsState, so toggling the bubble from the section redraws the overlay. Each action runs in
 * a coroutine scope bound to the composition. Screenshot upload and version fetch report back
 * either through AppToast or by setting a nullable dialog state. Sending a debug package first
 * opens a confirmation dialog, and the screenshot checkbox state from that dialog is passed to the
 * sender.
 */
package com.selvalio.ags.debug

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The floating debug bubble (DEBUG builds only — release renders nothing).
 * Drag to move. Menu: chụp màn hình, cập nhật app, gửi debug.
 */
@Composable
fun DebugBubbleOverlay() {
    // BuildConfig.DEBUG is a compile-time constant, so this early return takes the same branch on
    // every recomposition and the remember calls below keep a stable order.
    if (!BuildConfig.DEBUG) return // release: no bubble exists at runtime
    val ctx = LocalContext.current
    // This is null when the composition's context is not an Activity, for example a wrapped
    // context. The screenshot item checks for that case.
    val activity = ctx as? Activity
    val scope = rememberCoroutineScope()
    val on by DebugHub.bubbleOn.collectAsState()
    val hide by DebugHub.hideBubbleForShot.collectAsState()
    val updateAvail by DebugHub.updateAvailable.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var updateDialog by remember { mutableStateOf<DebugHub.RemoteVersion?>(null) }
    // The MutableState object itself is handed to the sender, not its current Boolean. It starts
    // checked and keeps its value across dialog openings until this composable leaves composition.
    val withShot = remember { mutableStateOf(true) }
    val showDbg = remember { mutableStateOf(false) }
    val density = LocalDensity.current

    // This is declared as a local function so it can be passed as the reference ::toast.
    fun toast(msg: String) {
        AppToast.show(msg)
    }

    // The two dialogs further down sit outside this check, so they stay open even if the bubble is
    // switched off or hidden while they are showing.
    if (on && !hide) {
        BoxWithConstraints(Modifier.fillMaxSize().zIndex(100f)) {
            // At density 2, sizePx is 96 px and pad is 32 px. With maxW = 1080 the default ox is
            // 1080 − 96 − 32 = 952.
            val sizePx = with(density) { 48.dp.toPx() }
            val pad = with(density) { 16.dp.toPx() }
            val maxW = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            // Horizontal position, re-defaulted to the right edge whenever the width changes.
            var ox by remember(maxW) { mutableFloatStateOf((maxW - sizePx - pad).coerceAtLeast(pad)) }
            // Track the FULL (max observed) height, so the keyboard shrinking maxH
            // does not re-default the vertical position.
            var fullH by remember { mutableFloatStateOf(maxH) }
            // fullH only ever grows, so it keeps the tallest height seen since this state was
            // first remembered.
            if (maxH > fullH) fullH = maxH
            // The keyboard counts as open when the height drops below 85% of fullH. With fullH =
            // 2000, a maxH under 1700 sets imeUp.
            val imeUp = maxH < fullH * 0.85f
            // Default ~18% down; keyed only on fullH so opening the keyboard never re-defaults it.
            val defaultY = (fullH * 0.18f).coerceIn(pad, (fullH - sizePx - pad).coerceAtLeast(pad))
            // Keying on fullH means oy resets to the default only when the tallest observed height
            // increases.
            var oy by remember(fullH) { mutableFloatStateOf(defaultY) }
            // Clearance kept between the bubble and the bottom while the keyboard is open.
            val gap = with(density) { 190.dp.toPx() }
            // Clamped at draw time only: with the keyboard open stay above it, otherwise
            // just stay on screen.
            val oyShown = if (imeUp) oy.coerceAtMost((maxH - gap - sizePx).coerceAtLeast(pad))
                          else oy.coerceAtMost((maxH - sizePx).coerceAtLeast(0f))
            // The pointerInput block below is keyed only on maxW, maxH and fullH, so it is not
            // restarted when oyShown changes. This holder lets onDragStart read the current drawn
            // value rather than the one captured when the block started.
            val latestOyShown by rememberUpdatedState(oyShown)

            // Slightly transparent (0.6) so it reads as a floating glance button.
            Box(
                Modifier
                    .offset { IntOffset(ox.roundToInt(), oyShown.roundToInt()) }
                    .size(48.dp)
                    .alpha(0.6f)
                    .background(
                        if (updateAvail) Color(0xFFE53935) else Color(0xFF455A64),
                        CircleShape,
                    )
                    .pointerInput(maxW, maxH, fullH) {
                        // Dragging starts from where the bubble is actually drawn.
                        detectDragGestures(onDragStart = { oy = latestOyShown }) { change, drag ->
                            change.consume()
                            // The drag clamp is 0..(maxW − sizePx), with no padding, so the user
                            // can push the bubble right to the edge.
                            ox = (ox + drag.x).coerceIn(0f, (maxW - sizePx).coerceAtLeast(0f))
                            // This clamp uses the current maxH even while the keyboard is open. oy
                            // may therefore sit below the keyboard, and only oyShown is pulled up.
                            // For example, with maxH = 1200 and a 380 px gap, an oy of 1500 is
                            // drawn at 724.
                            oy = (oy + drag.y).coerceIn(0f, (maxH - sizePx).coerceAtLeast(0f))
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A tap opens the menu. The drag detector sits on the surrounding Box.
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.BugReport, "debug", tint = Color.White)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Chụp màn hình → gửi Claude
                    DropdownMenuItem(
                        text = { Text("Chụp màn hình") },
                        onClick = {
                            menuOpen = false
                            if (activity == null) {
                                // The message says the Activity could not be obtained. No capture
                                // is attempted.
                                toast("Không lấy được Activity")
                            } else scope.launch {
                                // The coroutine is cancelled if the overlay leaves composition
                                // before the upload finishes. The success value t is shown in the
                                // toast.
                                DebugHub.captureAndUpload(activity)
                                    .onSuccess { t -> toast("Đã gửi ảnh cho Claude ($t)") }
                                    .onFailure { e -> toast("Gửi ảnh lỗi: ${e.message}") }
                            }
                        },
                    )
                    // Kiểm tra update
                    DropdownMenuItem(
                        text = { Text(if (updateAvail) "Cập nhật app ●" else "Cập nhật app") },
                        onClick = {
                            menuOpen = false
                            scope.launch {
                                // On success the fetched version is stored in updateDialog, which
                                // shows the update dialog below.
                                DebugHub.fetchVersion()
                                    .onSuccess { updateDialog = it }
                                    .onFailure { e -> toast("Không kiểm được bản mới: ${e.message}") }
                            }
                        },
                    )
                    // Gửi debug: hỏi xác nhận trước khi gửi.
                    DropdownMenuItem(
                        text = { Text("Gửi debug") },
                        onClick = { menuOpen = false; showDbg.value = true },
                    )
                }
            }
        }
    }

    // Result of the update check: offer the fetched version's APK.
    updateDialog?.let { v ->
        val newer = v.versionCode > BuildConfig.VERSION_CODE
        // Dismissing, confirming or cancelling all clear updateDialog, which is the only thing
        // that keeps this dialog shown.
        AlertDialog(
            onDismissRequest = { updateDialog = null },
            title = { Text(if (newer) "Có bản mới" else "Đang là bản mới nhất") },
            text = {
                Text(if (newer) "Có bản ${v.versionName} (code ${v.versionCode}) — Cập nhật?"
                     else "Đang dùng ${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE}). Vẫn tải lại?")
            },
            confirmButton = {
                TextButton(onClick = { DebugHub.openApk(ctx, v.apk); updateDialog = null }) {
                    // The confirm label reads "Update" when the version is newer and "Reload this
                    // build" otherwise.
                    Text(if (newer) "Cập nhật" else "Tải lại bản này")
                }
            },
            dismissButton = { TextButton({ updateDialog = null }) { Text("Huỷ") } },
        )
    }

    // Xác nhận gửi debug, có tuỳ chọn gửi kèm ảnh màn hình.
    if (showDbg.value) {
        // activity may be null here. sendDebugPackageOverlay receives it as-is, together with the screenshot
        // choice.
        AlertDialog(
            onDismissRequest = { showDbg.value = false },
            title = { Text("Gửi debug") },
            text = {
                Column {
                    Text("Gửi app + máy + env + log về trạm cho Claude.")
                    // Each tap flips the shared withShot state, and the label swaps between a
                    // checked and an unchecked box.
                    TextButton(onClick = { withShot.value = !withShot.value }) {
                        Text(if (withShot.value) "☑ Gửi kèm ảnh màn hình" else "☐ Gửi kèm ảnh màn hình")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDbg.value = false
                    scope.launch { sendDebugPackageOverlay(ctx, activity, withShot, ::toast) }
                }) { Text("Gửi") }
            },
            dismissButton = { TextButton({ showDbg.value = false }) { Text("Huỷ") } },
        )
    }
}

/**
 * The bubble menu's actions as an inline section, plus a bubble on/off toggle.
 */
@Composable
fun DebugActionsSection() {
    // Unlike the overlay, this section has no BuildConfig.DEBUG check, so it renders whatever the
    // build type.
    val ctx = LocalContext.current
    // When this is null, the screenshot button below returns without showing a toast.
    val activity = ctx as? Activity
    val scope = rememberCoroutineScope()
    val on by DebugHub.bubbleOn.collectAsState()
    val updateAvail by DebugHub.updateAvailable.collectAsState()
    var updateDialog by remember { mutableStateOf<DebugHub.RemoteVersion?>(null) }
    val withShot = remember { mutableStateOf(true) }
    val showDbg = remember { mutableStateOf(false) }

    fun toast(msg: String) {
        AppToast.show(msg)
    }

    // Inside the column are a title and four actions: screenshot, update check, send debug, and
    // the bubble toggle.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Gỡ lỗi", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 12.dp))
        // With no Activity the click is silently ignored.
        TextButton(onClick = {
            val a = activity ?: return@TextButton
            scope.launch {
                // This is the same call as the overlay's menu item, with the same toasts for
                // success and failure.
                DebugHub.captureAndUpload(a)
                    .onSuccess { t -> toast("Đã gửi ảnh cho Claude ($t)") }
                    .onFailure { e -> toast("Gửi ảnh lỗi: ${e.message}") }
            }
        }) { Text("Chụp màn hình + gửi Claude") }
        // The label gains a dot when updateAvail is true.
        TextButton(onClick = {
            scope.launch {
                DebugHub.fetchVersion()
                    .onSuccess { updateDialog = it }
                    .onFailure { e -> toast("Không kiểm được bản mới: ${e.message}") }
            }
        }) { Text(if (updateAvail) "Cập nhật app ●" else "Cập nhật app") }
        // This opens the confirmation dialog below and does not send anything directly.
        TextButton(onClick = { showDbg.value = true }) { Text("Gửi debug") }
        // The toggle passes the negation of the currently collected value, and its label follows
        // that same value.
        TextButton({ DebugHub.setBubble(ctx, !on) }) { Text(if (on) "Ẩn bong bóng" else "Hiện bong bóng") }
    }
    // This dialog works like the overlay's update dialog but omits the trailing question in its
    // text.
    updateDialog?.let { v ->
        val newer = v.versionCode > BuildConfig.VERSION_CODE
        AlertDialog(
            onDismissRequest = { updateDialog = null },
            title = { Text(if (newer) "Có bản mới" else "Đang là bản mới nhất") },
            text = { Text(if (newer) "Có bản ${v.versionName} (code ${v.versionCode})"
                          else "Đang dùng ${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})") },
            confirmButton = {
                TextButton(onClick = { DebugHub.openApk(ctx, v.apk); updateDialog = null }) {
                    Text(if (newer) "Cập nhật" else "Tải lại bản này")
                }
            },
            dismissButton = { TextButton({ updateDialog = null }) { Text("Huỷ") } },
        )
    }
    // Xác nhận gửi debug (có tuỳ chọn kèm ảnh), giống bản menu bong bóng.
    if (showDbg.value) {
        // Here the sender is sendDebugPackage rather than sendDebugPackageOverlay. Both receive
        // the context, the possibly null Activity, the withShot state and the toast function.
        AlertDialog(
            onDismissRequest = { showDbg.value = false },
            title = { Text("Gửi debug") },
            text = {
                TextButton(onClick = { withShot.value = !withShot.value }) {
                    // The checkbox toggles withShot, which starts checked and is remembered for
                    // this section only.
                    Text(if (withShot.value) "☑ Gửi kèm ảnh màn hình" else "☐ Gửi kèm ảnh màn hình")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDbg.value = false
                    scope.launch { sendDebugPackage(ctx, activity, withShot, ::toast) }
                }) { Text("Gửi") }
            },
            dismissButton = { TextButton({ showDbg.value = false }) { Text("Huỷ") } },
        )
    }
}
