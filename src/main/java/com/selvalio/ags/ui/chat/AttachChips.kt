/*
 * Renders the attachments of a message being composed as a horizontally scrolling row, one
 * bordered box per AttachChip, driven by each chip's state string, progress, name, isImage and
 * dangDoc. AttachChipsRow holds no state beyond its scroll position, so every tap goes out through
 * onOpen, onEdit or onRemove, and the caller must change the chips list for anything to update.
 * The state picks the icon, the caption and which controls respond, and a known progress fraction
 * is passed to UploadRing to draw a percentage ring.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cuộn ngang; mỗi tệp là một khung: BẤM THÂN xem trước · NÚT ✕ gỡ khỏi lượt gửi. Tệp đang TẢI LÊN
 * hiện VÒNG TIẾN ĐỘ (phần trăm) hoặc vòng xoay (khi chưa biết tiến độ); XONG thì hiện tên;
 * lỗi thì hiện biểu tượng cảnh báo.
 */
@Composable
fun AttachChipsRow(
    chips: List<AttachChip>,
    onOpen: (AttachChip) -> Unit,
    onRemove: (AttachChip) -> Unit,
    /** Id tệp được LÀM NỔI: khung tô vàng đậm, viền dày hơn. */
    highlightId: Long? = null,
    /** Bật/tắt NÚT SỬA (bút) — CHỈ ảnh đã tải xong; khi tắt thì mờ thay vì ẩn. */
    editEnabled: Boolean = true,
    onEdit: (AttachChip) -> Unit = {},
) {
    // The row scrolls on its own remembered state, so many chips overflow sideways instead of
    // being squeezed.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips are drawn in list order with no key, so two chips sharing an id would both be
        // highlighted when it matches highlightId.
        chips.forEach { c ->
            val shape = RoundedCornerShape(10.dp)
            val hl = highlightId == c.id
            // Each chip is a fixed 44dp tall row, and clipping before the background and border
            // keeps both inside the rounded shape.
            Row(
                Modifier
                    .height(44.dp)
                    .clip(shape)
                    .background(
                        if (hl) Color(0xFFFFD60A).copy(alpha = 0.22f)
                        else Color.White.copy(alpha = 0.06f),
                    )
                    .border(
                        if (hl) 2.5.dp else 1.dp,
                        if (hl) Color(0xFFFFD60A)
                        else Color.White.copy(alpha = 0.18f),
                        shape,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // VÙNG THÂN: bấm để xem trước, chỉ khi tệp đã tải xong.
                val dang = c.state == "done"
                // The body responds to taps only when state is exactly "done", so any other state,
                // including one not matched below, ignores taps.
                Row(
                    Modifier
                        .clickable(enabled = dang) { onOpen(c) }
                        .padding(start = 6.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(7.dp)).background(Color.White.copy(alpha = 0.10f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A known progress goes to UploadRing, and a null one falls back to an
                        // indeterminate spinner. Every state other than "uploading" and "failed"
                        // shows the paperclip.
                        when (c.state) {
                            "uploading" -> c.progress
                                ?.let { p -> UploadRing(p) }
                                ?: CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            "failed" -> Icon(Icons.Default.Warning, null, Modifier.size(16.dp), tint = com.selvalio.ags.ui.theme.AgsColors.orange)
                            else -> Icon(Icons.Default.AttachFile, null, Modifier.size(16.dp), tint = Color.White)
                        }
                    }
                    // Capping this column at 150dp, with single-line ellipsized text, stops long
                    // file names from stretching the chip.
                    Column(Modifier.widthIn(max = 150.dp)) {
                        Text(c.name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Captions follow the same three-way split as the icon, with c.dangDoc
                        // choosing between the two uploading captions.
                        val sub = when (c.state) {
                            "uploading" -> if (c.dangDoc) "Đang đọc hình…" else "Đang tải lên…"
                            "failed" -> "Tải lên lỗi"
                            else -> "Bấm để xem"
                        }
                        Text(
                            sub,
                            color = if (c.state == "failed") com.selvalio.ags.ui.theme.AgsColors.orange else Color.White.copy(alpha = 0.55f),
                            fontSize = 10.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
                        )
                    }
                }
                // Vạch phân cách giữa thân và các nút.
                Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.18f)))
                // NÚT SỬA (bút): CHỈ ảnh đã tải xong; mờ khi `editEnabled` tắt.
                val laAnh = c.isImage && c.state == "done"
                // The edit button and its divider exist only for a finished image. Other chips go
                // straight from the body to the remove button.
                if (laAnh) {
                    // When editEnabled is false, the button keeps its place in the layout but
                    // ignores taps, so the chip width does not shift.
                    Box(
                        Modifier
                            .widthIn(min = 44.dp)
                            .fillMaxHeight()
                            .clickable(enabled = editEnabled) { onEdit(c) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "Sửa ảnh", Modifier.size(18.dp),
                            tint = Color.White.copy(alpha = if (editEnabled) 0.9f else 0.3f))
                    }
                    Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.18f)))
                }
                // NÚT BỎ ở MÉP PHẢI mọi tệp; với ảnh thì rộng hơn.
                Box(
                    Modifier.width(if (laAnh) 44.dp else 34.dp).fillMaxHeight().clickable { onRemove(c) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The remove target responds in every state, so uploading or failed files can
                    // be dropped too. Image chips get a wider target and a different description.
                    Icon(Icons.Default.Close, contentDescription = if (laAnh) "Đóng" else "Bỏ tệp",
                        Modifier.size(if (laAnh) 15.dp else 14.dp),
                        tint = Color.White.copy(alpha = if (laAnh) 0.7f else 0.8f))
                }
            }
        }
    }
}

/** Vòng tiến độ tải lên: khoen mờ + cung từ -90° theo phần trăm + số %. Sàn 4% để cung không
 *  biến mất ở 0. */
@Composable
private fun UploadRing(progress: Float) {
    val accent = Color(0xFF0A84FF)
    // The ring and the number centred on it share a 22dp box that fits inside the 30dp icon tile.
    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(22.dp)) {
            // Both arcs are inset by half the stroke width so the stroke stays inside the canvas.
            // With a 22dp canvas and a 2.5dp stroke, the oval is 19.5dp across and starts 1.25dp
            // in.
            val w = 2.5.dp.toPx()
            drawArc(accent.copy(alpha = 0.22f), 0f, 360f, false,
                topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w),
                style = Stroke(width = w))
            // Progress is read as a 0..1 fraction, and 0.3 sweeps 108 degrees clockwise from the
            // top. A value of 0 is raised to 0.04, about 14 degrees, and values above 1 stop at a
            // full circle.
            drawArc(accent, -90f, 360f * progress.coerceIn(0.04f, 1f), false,
                topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w),
                style = Stroke(width = w, cap = StrokeCap.Round))
        }
        // The number uses the raw progress, not the clamped one, and truncates it. So 0.456 shows
        // 45, 0 shows 0 while the arc shows a sliver, and 1.2 would show 120.
        Text("${(progress * 100).toInt()}", color = accent, fontSize = 9.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
