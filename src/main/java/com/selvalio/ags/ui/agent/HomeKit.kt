package com.selvalio.ags.ui.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import com.selvalio.ags.data.AvatarOr
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.Haptics
import java.text.Normalizer

// Bộ phần nhỏ dùng chung của tab Agent: dòng ghi chú, nút chạy/dừng, avatar agent, nhánh cây,
// toast, bộ nạp SVG.

/** Dòng chữ nhỏ trong danh sách: trống, lỗi, gợi ý. */
@Composable
fun NoteRow(text: String) {
    Text(text, color = HomeColors.gray, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
}

/** Nút chạy/dừng agent của một cuộc chat; [run] null = chưa biết. */
@Composable
fun RunStopButton(run: Boolean?, busy: Boolean, title: String, onClick: () -> Unit) {
    val color = when (run) { true -> HomeColors.stopRed; false -> AgsGreen; null -> HomeColors.gray }
    Box(
        Modifier.size(30.dp).clip(CircleShape).border(1.5.dp, color, CircleShape)
            .clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(14.dp), color = color, strokeWidth = 2.dp)
        else Icon(if (run == true) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            (if (run == true) "Dừng " else "Chạy ") + title, Modifier.size(16.dp), tint = color)
    }
}

private val AgsGreen = Color(0xFF30D158)

/** Mã cuộc chat, chữ nhỏ một dòng vừa bề ngang nút. */
@Composable
fun FitIdText(text: String) {
    Text(text, color = HomeColors.gray, fontSize = 9.sp, maxLines = 1, softWrap = false)
}

/** Logo agent theo id (assets/icons/agent-*); [grayed] = xám hoá khi vai không chạy. */
@Composable
fun AgentAvatar(agentId: String?, size: Dp, grayed: Boolean = false) {
    AsyncImage(
        model = AgentLogos.file(AgentLogos.assetName(agentId)),
        contentDescription = AgentLogos.displayName(agentId),
        imageLoader = rememberSvgLoader(),
        modifier = Modifier.size(size).clip(RoundedCornerShape(size / 4)),
        colorFilter = if (grayed) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
    )
}

/** Vòng xanh quanh avatar của agent đang chạy. */
@Composable
fun RunningRing(size: Dp, content: @Composable () -> Unit) {
    Box(Modifier.size(size + 6.dp).border(2.dp, AgsGreen, CircleShape), contentAlignment = Alignment.Center) {
        content()
    }
}

/** Đếm phiên đang chạy / đã dừng của một máy. */
@Composable
fun RunStopBadge(running: Int, stopped: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(7.dp).background(AgsGreen, CircleShape))
        Text("$running", color = Color.White, fontSize = 12.sp)
        Box(Modifier.size(7.dp).background(HomeColors.gray, CircleShape))
        Text("$stopped", color = HomeColors.gray, fontSize = 12.sp)
    }
}

private var svgLoader: ImageLoader? = null

/** ImageLoader của coil biết đọc SVG (icon trong assets); một cái cho cả app. */
@Composable
fun rememberSvgLoader(): ImageLoader {
    val ctx = LocalContext.current.applicationContext
    return remember(ctx) {
        svgLoader ?: ImageLoader.Builder(ctx).components { add(SvgDecoder.Factory()) }.build().also { svgLoader = it }
    }
}

/** Rung nhẹ khi chạm. */
@Composable
fun rememberTapHaptic(): () -> Unit {
    val h = LocalHapticFeedback.current
    return remember(h) { { Haptics.tap(h) } }
}

/** Kẻ nhánh cây bên trái hàng: thân dọc ở [trunk], nhánh ngang dài [reach]; hàng cuối thân dừng ở giữa. */
fun Modifier.treeBranch(isLast: Boolean, trunk: Dp = 12.dp, reach: Dp = 10.dp): Modifier = drawBehind {
    val x = trunk.toPx()
    val mid = size.height / 2
    val w = 1.dp.toPx()
    drawLine(HomeColors.gray3, Offset(x, 0f), Offset(x, if (isLast) mid else size.height), w)
    if (reach > 0.dp) drawLine(HomeColors.gray3, Offset(x, mid), Offset(x + reach.toPx(), mid), w)
}

/** Toast ngắn, gọi được từ mọi luồng. */
fun toast(ctx: Context, msg: String) {
    val app = ctx.applicationContext
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}

@JvmName("toastHere")
fun Context.toast(msg: String) = toast(this, msg)

/** Khoá bộ nhớ của máy (khoá lưu chat cuối, so máy đang chọn). */
fun cacheKeyOrNull(t: ConvTarget): String = t.cacheKey

/** Loại hệ điều hành cho icon os-<loại>.svg; không nhận ra → null. */
fun osKind(os: String?): String? {
    val s = os?.lowercase() ?: return null
    return when {
        "mac" in s || "darwin" in s -> "macos"
        "win" in s -> "windows"
        "linux" in s || "ubuntu" in s -> "linux"
        else -> null
    }
}

/** Bỏ dấu tiếng Việt + chữ thường, để tìm "du an" ra "Dự án". */
fun foldVn(s: String): String =
    Normalizer.normalize(s.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase()

@OptIn(ExperimentalFoundationApi::class)
/** Một dòng cuộc chat: avatar (hoặc avatar riêng [icon]), tên, dòng phụ, chấm trạng thái. */
@Composable
fun ConvRow(
    agentId: String?,
    title: String,
    subtitle: String?,
    running: Boolean?,
    avatarSize: Dp,
    titleSp: Int,
    maxLines: Int,
    showState: Boolean,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(vertical = 8.dp),
    titleWeight: FontWeight = FontWeight.SemiBold,
    idle: Boolean = false,
    icon: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val avatar: @Composable () -> Unit = {
            if (icon != null) AvatarOr(icon, avatarSize) { AgentAvatar(agentId, avatarSize) } else AgentAvatar(agentId, avatarSize)
        }
        if (running == true && !idle) RunningRing(avatarSize, avatar) else avatar()
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = titleSp.sp, fontWeight = titleWeight,
                maxLines = maxLines, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = HomeColors.gray, fontSize = 12.sp, maxLines = 1)
        }
        if (showState && running == true) Text(if (idle) "zZ" else "đang chạy",
            color = if (idle) HomeColors.idleCyan else AgsGreen, fontSize = 11.sp)
        trailing?.invoke()
    }
}
