package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selvalio.ags.data.AgentServer

/**
 * Each value is a composable lambda that captures no caller state, kept as one shared instance so
 * passing it as a slot never allocates a new lambda per recomposition.
 */
@Suppress("TestFunctionName")
internal class ComposableSingletonsMachinePickerKt {
    companion object {
        @JvmField
        val lambda883065408: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Không tải được")
        }

        @JvmField
        val lambda332293075: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.direct, 34.dp)
        }

        @JvmField
        val lambda541160411: @Composable () -> Unit = {
            val loader = rememberSvgLoader()
            AsyncImage(
                model = "file:///android_asset/icons/machine-heart.svg",
                contentDescription = null,
                imageLoader = loader,
                modifier = Modifier.size(30.dp),
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.85f))
            )
        }

        @JvmField
        val lambdaNeg640697616: @Composable (Boolean) -> Unit = { picked ->
            RackIcon(Color(0xFF40C8E0), if (picked) 34.dp else 28.dp)
        }

        @JvmField
        val lambdaBool1985633184: @Composable (Boolean) -> Unit = { picked ->
            RackIcon(Color(0xFF5E5CE6), if (picked) 34.dp else 28.dp)
        }

        @JvmField
        val lambda1015956027: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Đóng",
                tint = Color.White.copy(alpha = 0.8f)
            )
        }

        @JvmField
        val lambda585890951: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Chưa có dự án")
        }

        @JvmField
        val lambda1237957692: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.padding(start = 84.dp, top = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }

        @JvmField
        val lambda1182825316: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Nhấn giữ một máy bên dưới › Cấu hình › bật Yêu thích")
        }

        @JvmField
        val lambdaNeg1503023844: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Không có máy nào cùng Wi-Fi đang mở AGS")
        }

        @JvmField
        val lambdaNeg43540396: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.gate, 34.dp)
        }

        @JvmField
        val lambdaNeg902819775: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = devHint ?: "Chưa có máy nào online")
        }

        @JvmField
        val lambdaNeg1503433978: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.padding(start = 56.dp, top = 6.dp, bottom = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }

        @JvmField
        val lambdaNeg917282825: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Chưa có cuộc chat")
        }

        @JvmField
        val lambda472880867: @Composable () -> Unit = {
            Text(text = "Xoá máy chủ", color = MaterialTheme.colorScheme.error)
        }

        @JvmField
        val lambdaNeg449422752: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val lambda260430723: @Composable () -> Unit = {
            Text(text = "Cấu hình")
        }

        @JvmField
        val lambdaNeg871910759: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val lambdaNeg1263672964: @Composable () -> Unit = {
            Text(text = "Thêm máy chủ…")
        }

        @JvmField
        val lambda708126546: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.cloud, 34.dp)
        }

        @JvmField
        val lambdaNeg827607073: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Cần đăng nhập")
        }

        @JvmField
        val lambda789862188: @Composable () -> Unit = {
            Text(text = "Sửa")
        }

        @JvmField
        val lambda1076606758: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        @JvmField
        val lambdaNeg586044369: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val lambda1924537844: @Composable () -> Unit = {
            Text(text = "Mật khẩu cổng")
        }

        @JvmField
        val lambda1133674981: @Composable () -> Unit = {
            Text(text = "Đăng nhập cổng mật khẩu")
        }

        @JvmField
        val lambda1198953290: @Composable RowScope.() -> Unit = {
            Text(text = "Huỷ")
        }

        @JvmField
        val lambdaNeg1520596783: @Composable RowScope.() -> Unit = {
            Text(text = "Lưu", fontWeight = FontWeight.SemiBold)
        }

        @JvmField
        val lambda1251247272: @Composable RowScope.() -> Unit = {
            Text(text = "Huỷ")
        }

        @JvmField
        val lambda1543726892: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        @JvmField
        val lambda510036815: @Composable () -> Unit = {
            Text(text = "Bỏ khỏi danh sách", color = MaterialTheme.colorScheme.error)
        }
    }
}
