package com.selvalio.ags.ui.nav

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex

import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyBus
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.debug.DebugBubbleOverlay
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.LenhCapNhatAdmin
import com.selvalio.ags.net.HopLenhMay
import com.selvalio.ags.net.LenhMay
import com.selvalio.ags.ui.chat.ToastPill
import com.selvalio.ags.ui.gear.GearHost
import com.selvalio.ags.ui.login.LoginScreen
import com.selvalio.ags.ui.main.MainScaffold
import com.selvalio.ags.ui.view.FormVideoFullscreenHost

/**
 * Top-level composition: Login vs Main.
 * Crossfade giữa 2 nhánh. Đọc [AGSSession.tokenRevision] để tự recompose khi phiên bắt đầu/kết thúc.
 */
@Composable
fun AgsRoot(
    session: AGSSession,
    forceMainForShot: Boolean = false,
    noMachineForShot: Boolean = false,
    sandboxForShot: Boolean = false
) {
    val rev by session.tokenRevision.collectAsState()
    // Keyed on rev so isSignedIn() is re-read only when the token revision changes; without the
    // key the first result would stay cached.
    val signedIn = remember(rev) { session.isSignedIn() }
    val ctx = LocalContext.current
    // The application context lets the store outlive the activity; remember without keys keeps one
    // store for this composition.
    val store = remember { AgentServerStore(ctx.applicationContext) }

    LaunchedEffect(session, store) {
        DebugHub.setSessionRef(session)
        DebugHub.setServerStore(store)
        // Chế độ chụp màn hình → bật mock mode trong DebugHub.
        DebugHub.setMockMode(forceMainForShot)
        // Kênh lệnh về máy: poll khi đã đăng nhập và app ở foreground.
        LenhMay.start(ctx, session)
        // Lệnh cập nhật do admin đặt trên các máy đang xem.
        LenhCapNhatAdmin.start(ctx, session)
    }
    // In release builds the shot flags are ignored and only a real sign-in shows Main.
    val showMain = signedIn || (BuildConfig.DEBUG && (forceMainForShot || sandboxForShot))

    LaunchedEffect(showMain, signedIn) {
        DebugHub.setScreenName(if (!showMain) "Login" else "Main")
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Crossfade(
            targetState = showMain,
            animationSpec = tween(250),
            label        = "root"
        ) { main ->
            if (!main) {
                Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    LoginScreen(session = session)
                }
            } else {
                // The third argument is true only in shot mode without noMachineForShot.
                MainScaffold(
                    session,
                    store,
                    forceMainForShot && !noMachineForShot
                )
            }
        }

        // Debug bubble overlay.
        DebugBubbleOverlay()
        // Form-video fullscreen overlay (zIndex 40).
        Box(modifier = Modifier.fillMaxSize().zIndex(40f)) {
            FormVideoFullscreenHost()
        }

        // Toast pill chung toàn app — overlay trên mọi screen.
        val rootToast = remember { mutableStateOf<String?>(null) }
        // Gear overlay (root) — chỉ khi hiện Main.
        if (showMain) {
            // This collector starts only while Main is shown and is cancelled when showMain turns
            // false, so toasts emitted on the Login screen are never picked up here.
            LaunchedEffect(Unit) { PtyBus.toasts.collect { rootToast.value = it } }
            GearHost(session, onToast = { rootToast.value = it })
            ToastPill(message = rootToast.value, onDone = { rootToast.value = null })
        }
        // Lệnh từ máy chủ (LenhMay): hộp đè lên mọi tab tới khi bấm Đã hiểu.
        HopLenhMay()

        // Tài khoản bị xoá: phủ nền đen và hiện dialog thông báo; nút xác nhận đặt lại cờ.
        val accountDeleted by session.accountDeleted.collectAsState()
        if (accountDeleted) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            )
            // onDismissRequest is empty, so back or an outside tap cannot close it; only OK clears
            // the flag. The black box before it hides the screen underneath.
            androidx.compose.material3.AlertDialog(
                onDismissRequest = {},
                confirmButton    = {
                    TextButton(onClick = { session.accountDeleted.value = false }) { Text("OK") }
                },
                title = { Text("Tài khoản đã bị xoá") },
                text = { Text("Phiên đăng nhập đã kết thúc.") }
            )
        }

        val errorText by session.errorText.collectAsState()
        // Errors show only on Main, and a blank message is ignored. The !! is needed because a
        // delegated property cannot be smart-cast.
        if (showMain && errorText != null && errorText!!.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { session.clearError() },
                confirmButton = {
                    TextButton(onClick = { session.clearError() }) { Text("OK") }
                },
                title = { Text("Lỗi") },
                text = { Text(errorText!!) }
            )
        }
    }
}
