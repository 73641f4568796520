/*
 * Plays a video from an xplayer URL. If the URL query yields a project id, the project loads on
 * the IO dispatcher, an AgsvEngine is built and loaded, and its player starts; without an id, or
 * on any load failure, the screen falls back to the legacy WebView host. The `trang` state picks
 * what the screen shows: a spinner while starting, the engine preview with an edit button, or the
 * WebView. The edit button pauses playback and opens a full-screen edit dialog, and closing that
 * dialog resumes playback. AgsvPreviewBox draws the engine's player with overlays for its status
 * label and error.
 */
package com.selvalio.ags.ui.xvid

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.ui.PlayerView
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.tkd.TkdGiuSangEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Phiên (dự án) lấy từ query của URL xplayer; null nếu không có hoặc rỗng.
fun xplayerPhien(rawURL: String): String? {
    // runCatching turns any parse exception into null, and takeIf turns an empty result into null,
    // so callers only ever see null or a non-empty string.
    val phien = runCatching {
        Uri.parse(if (rawURL.contains("")) rawURL else "http://x/" + rawURL.trimStart(*charArrayOf()))
            .getQueryParameter("")
    }.getOrNull()?.takeIf { it.isNotEmpty() }
    return phien
}

/** Xem video: preview bằng AgsvEngine nếu URL có phiên, ngược lại dùng host WebView (legacy). */
@Composable
fun AgsvXemView(rawURL: String, target: ConvTarget, session: AGSSession) {
    val ctx = LocalContext.current
    // The view is kept only so the edit button can trigger Haptics.tap.
    val view = LocalView.current
    // `trang` and `engine` are keyed on rawURL, so a new URL resets the screen to Start and drops
    // the old engine reference; `dangSua` is not keyed and carries over across URL changes.
    var trang by remember(rawURL) { mutableStateOf<XemTrang>(XemTrang.Start) }
    var engine by remember(rawURL) { mutableStateOf<AgsvEngine?>(null) }
    var dangSua by remember { mutableStateOf(false) }

    // Trạng thái và effect đều theo RAW: recompose cùng RAW → no-op.
    LaunchedEffect(rawURL) {
        // When the id is null, the effect returns before any network call or engine is created.
        val phien = xplayerPhien(rawURL)
        // Không có phiên → host WebView legacy.
        if (phien == null) { trang = XemTrang.Legacy; return@LaunchedEffect }

        val api = AgsvSuaAPI(ctx, session, target, phien)
        try {
            // An exception thrown by moDuAn on the IO thread reaches the catch block below and
            // switches the screen to Legacy.
            val d = withContext(Dispatchers.IO) { api.moDuAn() }
            val e = AgsvEngine(ctx, api)
            // The engine is stored before nap runs, so the Start branch can already show the
            // engine's `trang` text while loading.
            engine = e
            e.nap(d.duAn, d.duong, d.tep)
            // The state switches to Play before doiRanh is called, so the preview box is already
            // composed while doiRanh runs.
            trang = XemTrang.Play(e)
            e.doiRanh()
            // Engine lỗi mà không có player → quay về legacy.
            if (e.loi != null && e.player == null) { Log.w("", "engine.loi → legacy: ${e.loi}"); trang = XemTrang.Legacy; return@LaunchedEffect }
            // Playback starts only if the engine produced a player; with an error and a player, it
            // still plays and the error overlay shows.
            e.player?.play()
            // DEBUG: dừng và tua đến giây truyền qua intent, rồi ghi log canh.
            if (BuildConfig.DEBUG) (ctx as? Activity)?.intent?.getStringExtra("")?.toDoubleOrNull()?.let { giay ->
                AgsvEngine.DOLOG = true; e.player?.pause()
                // Kẹp trước khi làm tròn để không tua đúng mốc cuối.
                val ms = Math.round(kotlin.math.min(giay, e.tongGiay - 0.05) * 1000)
                // maxOf keeps the seek from going negative. For example, giay = 12.34 with
                // tongGiay = 10 clamps to 9.95, which gives 9950 ms and a seek to 9940; giay =
                // 0.005 gives 5 ms, and 5 - 10 is floored to 0.
                e.player?.seekTo(maxOf(0L, ms - 10))
                Log.i("", "${giay} canh=${AgsvCanhGiay.canh(giay, e.duAnCuoi)} tong=${e.tongGiay}")
            }
        } catch (err: Exception) {
            // Không tải được dự án → host WebView legacy.
            Log.w("", "mo/du-an.fail → legacy: ${err.message}")
            // Any exception thrown after the engine was assigned, such as one from nap, leaves
            // `engine` set while the screen shows Legacy.
            trang = XemTrang.Legacy
        }
    }

    // Nhả player khi rời RAW.
    DisposableEffect(rawURL) {
        // onDispose reads `engine` when it runs, so it releases whichever engine's player is
        // current when rawURL changes or the view leaves composition.
        onDispose { engine?.player?.release() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black).testTag("")) {
        // Copying the state into `t` lets the Play branch smart-cast and use `t.e`.
        when (val t = trang) {
            is XemTrang.Play -> {
                AgsvPreviewBox(t.e, Modifier.fillMaxSize())
                // Nút Sửa trên player: dừng video rồi mở màn sửa.
                Row(
                    Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp)
                        .clip(CircleShape).background(Color(0xCC2C2C2E))
                        .clickable { Haptics.tap(view); t.e.player?.pause(); dangSua = true }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                        .semantics { contentDescription = "Sửa video" }
                        .testTag(""),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description of its own because the enclosing Row
                    // carries the semantics label.
                    Icon(Icons.Filled.Tune, null, Modifier.size(16.dp), tint = AgsColors.blue)
                    Text("", color = AgsColors.blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            XemTrang.Start -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFF8E8E93), strokeWidth = 2.dp)
                // Falls back to the fixed text when the engine is still null or its status text is
                // empty.
                Text(engine?.trang?.takeIf { it.isNotEmpty() } ?: "", color = Color(0x99EBEBF5), fontSize = 13.sp)
            }
            // The legacy path hands the raw URL, target and session to the WebView host unchanged.
            XemTrang.Legacy -> HostXplayerWebView(rawURL, target, session)
        }
    }
    // A local copy of the delegated state lets the dialog smart-cast the engine to non-null.
    val e = engine
    // Màn sửa toàn màn hình; đóng → phát tiếp.
    if (dangSua && e != null) Dialog(
        onDismissRequest = { dangSua = false; e.player?.play() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The row is rebuilt from the engine's latest project JSON each time the dialog content
        // recomposes, with 0L as its third argument.
        val hang = AgsvCloudDs.Hang(e.api.p, e.duAnCuoi.optString("").ifEmpty { "" }, 0L)
        // The close callback and onDismissRequest do the same thing, so closing by button or by
        // back press both clear the flag and resume playback.
        XvidSuaChoGiu(hang, onDong = { dangSua = false; e.player?.play() })
    }
}

/**
 * Hộp preview player: hiện `engine.player` nếu có, kèm nhãn `trang` và thông báo `loi`.
 */
@Composable
fun AgsvPreviewBox(engine: AgsvEngine, modifier: Modifier = Modifier) {
    TkdGiuSangEffect()
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The PlayerView is created only while the engine has a player; update re-binds the player
        // on every recomposition, and without a player only the black box shows.
        engine.player?.let { player ->
            AndroidView(
                modifier = Modifier.fillMaxSize().testTag("agsv-player"),
                factory = {
                    PlayerView(it).apply {
                        // The shutter and background both match the black container, so no other
                        // colour flashes before the first frame.
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        setBackgroundColor(android.graphics.Color.BLACK)
                        // Controls stay hidden when playback starts and appear only on user
                        // interaction.
                        controllerAutoShow = false
                    }
                },
                update = { it.player = player },
            )
        }
        when {
            // The first matching branch wins: a non-empty label with chiLocal becomes a small
            // top-left pill, any other non-empty label becomes a centred busy card, and an empty
            // label draws nothing.
            engine.trang.isNotEmpty() && engine.chiLocal -> Row(   // nhãn dáng pill ở góc trên trái
                Modifier.align(Alignment.TopStart).padding(6.dp).clip(CircleShape)
                    .background(Color.Black.copy(0.65f)).padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("sua-nhan-nguon"),
                horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill shows a spinner only while `dangKeo` is true; otherwise it shows just
                // the text.
                if (engine.dangKeo) CircularProgressIndicator(Modifier.size(10.dp), color = Color.White, strokeWidth = 1.5.dp)
                Text(engine.trang, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            }
            engine.trang.isNotEmpty() -> Column(   // nhãn khi bận, ở giữa
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(0.55f)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFF8E8E93), strokeWidth = 2.dp)
                Text(engine.trang, color = Color.White, fontSize = 13.sp)
            }
        }
        // The error is drawn last, so it sits above the player and both label styles, and it can
        // cover a centred busy card.
        engine.loi?.let { Text(
            it, Modifier.align(Alignment.Center).padding(16.dp).clip(RoundedCornerShape(8.dp))
                .background(AgsColors.red.copy(alpha = 0.7f)).padding(10.dp), color = Color.White, fontSize = 13.sp,
        ) }
    }
}
