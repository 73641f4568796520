package com.selvalio.ags.ui.personal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

/** Màu chữ phụ của các trang Cá nhân. */
val secondary = AgsColors.secondaryLabel
/** Màu chữ gợi ý và biểu tượng phụ, nhạt hơn [secondary]. */
val tertiary = Color(0x4CEBEBF5)

/** Trang con của tab Cá nhân: thanh trên (nút quay lại, tiêu đề) và nội dung, cuộn dọc khi [scrolls]. */
@Composable
fun PersonalPage(
    title: String,
    onBack: () -> Unit,
    scrolls: Boolean = true,
    scroll: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Quay lại", tint = AgsColors.blue)
            }
            Text(title, Modifier.align(Alignment.Center), color = Color.White, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        val body = Modifier.fillMaxWidth().weight(1f)
        Column((if (scrolls) body.verticalScroll(scroll) else body).padding(bottom = 24.dp), content = content)
    }
}

/** Nhóm hàng trên nền ô bo góc, có dòng đầu [header] và dòng chú thích [footer]. */
@Composable
fun GroupSection(header: String? = null, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp)) {
        header?.let { Text(it, Modifier.padding(start = 16.dp, bottom = 6.dp), color = secondary, fontSize = 13.sp) }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AgsColors.cell), content = content)
        footer?.let { Text(it, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), color = secondary, fontSize = 13.sp) }
    }
}

/** Hàng bấm được: biểu tượng, tên, mũi tên; [destructive] tô đỏ. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    destructive: Boolean = false,
    showChevron: Boolean = true,
    onClick: () -> Unit,
) {
    val tint = if (destructive) AgsColors.red else AgsColors.blue
    // 16 dp of padding, the 28 dp icon and 14 dp of spacing: RowDivider(58) lines up with the title.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, Modifier.size(28.dp), tint = tint)
        Text(title, Modifier.weight(1f), color = if (destructive) tint else Color.White, fontSize = 17.sp)
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = tertiary)
    }
}

/** Đường kẻ giữa hai hàng, lùi vào [inset] dp. */
@Composable
fun RowDivider(inset: Int = 16) {
    HorizontalDivider(Modifier.padding(start = inset.dp), thickness = 0.5.dp, color = AgsColors.separator)
}

/** Hàng "nhãn — giá trị" (giá trị canh phải), bấm được khi có [onClick]. */
@Composable
fun LabeledRow(
    label: String,
    value: String,
    mono: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, color = Color.White, fontSize = 17.sp)
        Text(value, Modifier.weight(1f), color = secondary, fontSize = 17.sp, textAlign = TextAlign.End,
            fontFamily = if (mono) FontFamily.Monospace else null, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.invoke()
    }
}

/** Nhãn trạng thái hình viên thuốc, màu [color] trên nền nhạt cùng màu. */
@Composable
fun StatusPill(text: String, color: Color, onClick: (() -> Unit)? = null) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.18f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Chữ trên nút đăng nhập của thẻ hồ sơ. */
@Composable
fun SignInLabel() = Text("Đăng nhập")
